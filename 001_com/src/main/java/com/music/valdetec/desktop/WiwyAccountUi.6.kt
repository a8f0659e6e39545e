package com.music.valdetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val WiwyOrange=Color(0xFFFF7A00)

@Composable
fun WiwyMusicRoot(onExit:()->Unit){
    val ready by WiwyAccount.ready.collectAsState();val session by WiwyAccount.session.collectAsState();val premium by WiwyAccount.premium.collectAsState()
    val picks by WiwyAccount.picks.collectAsState();val picksReady by WiwyAccount.picksReady.collectAsState();val trialWelcome by WiwyAccount.trialWelcome.collectAsState()
    val initialError by remember{mutableStateOf<String?>(null)}
    MaterialTheme(colorScheme=darkColorScheme()){
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            // Each gate must pass before the next is checked. Artist picks are tested for
            // emptiness only after picksReady, so a list that is still loading never opens artist
            // setup. Premium is checked only once picks exist.
            if(!ready) Box(Modifier.fillMaxSize().background(Color.Black),contentAlignment=Alignment.Center){ CircularProgressIndicator(color=WiwyOrange) }
            else if(session==null) WiwyLoginScreen(initialError)
            else if(trialWelcome!=null) WiwyTrialWelcome(trialWelcome!!)
            else if(!picksReady) WiwyPreferencesLoading()
            else if(picks.isEmpty()) WiwyArtistSetup()
            else if(!premium) WiwyAccountPanel(required=true)
            else {
                // Restart the app content whenever the signed-in user changes.
                key(session!!.userId){
                    ValdeTecDesktopApp(onExit)
                    // The dialog sits inside the same key, so it is rebuilt along with the app
                    // content when the user changes. Turning off the platform default width lets
                    // the panel choose its own size.
                    if(WiwyAccount.showAccount) Dialog(onDismissRequest={ WiwyAccount.showAccount=false },properties=DialogProperties(usePlatformDefaultWidth=false)){
                        WiwyAccountPanel(required=false)
                    }
                }
            }
        }
    }
}
