// Main that starts the WiwyMusic stand-in servers on 127.0.0.1 (account backend and premium-status host first), written for this project.
package stubs.servers

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18081
    listOf(
        "account backend + premium-status" to startAccountStandIn(port),
    ).forEach { (name, server) -> println("$name: ${server.baseUrl()}") }
    Thread.currentThread().join()
}
