package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.servlet.PrimeFilter;

/**
 * Servlet filter that checks to see if maintenance mode is enabled before allowing a request to execute. While a maintenance mode stage is active, requests
 * that are not allowed are redirected to the maintenance mode workflow.
 */
public class MaintenanceModePrimeFilter extends PrimeFilter {
    /**
     * Stays empty unless init finds the parameter, in which case only /maintenance-mode paths pass
     * while a stage is active.
     */
    private List<String> allowedPrefixes = Collections.emptyList();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Blocked requests never reach the Prime chain.
        if (filterRequest(request)) {
            ((HttpServletResponse)response).sendRedirect("/maintenance-mode-workflow");
        } else {
            super.doFilter(request, response, chain);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);

        String prefixes = config.getInitParameter("allowedRequestPrefixes");
        if (prefixes != null) {
            // Prefixes are comma separated
            StringTokenizer tokenizer = new StringTokenizer(prefixes, ",");
            // StringTokenizer drops empty tokens and each token is trimmed, so "/css, ,/js" gives
            // ["/css", "", "/js"] only if blanks sit between commas; "/css,,/js" gives ["/css",
            // "/js"].
            allowedPrefixes = new ArrayList<>(tokenizer.countTokens());
            while (tokenizer.hasMoreTokens()) {
                allowedPrefixes.add(tokenizer.nextToken().trim());
            }
        }
    }

    private boolean filterRequest(ServletRequest httpServletRequest) {
        String requestURI = ((HttpServletRequest)httpServletRequest).getRequestURI();
        String contextPath = ((HttpServletRequest)httpServletRequest).getContextPath();

        // Prefixes are matched after the context path, e.g. context "/app" with prefix "/css" lets
        // "/app/css/site.css" through. This is a plain startsWith, so "/css" also lets "/app/cssx"
        // through.
        if (allowedPrefixes.stream().anyMatch(prefix -> requestURI.startsWith(contextPath + prefix))) {
            return false;
        }

        // Never filter /maintenance-mode* requests when in maintenance mode. This filter will be applied to all requests,
        // includes requests for the maintenance mode workflow.
        if (requestURI.startsWith(contextPath + "/maintenance-mode")) {
            return false;
        }

        // Spin up the workflow and determine if we should be in maintenance mode for this request.
        // We are outside of Prime, so we need to get a reference to the Guice Injector from the context.
        Injector injector = (Injector)httpServletRequest.getServletContext().getAttribute("guiceInjector");
        MaintenanceModeWorkflow maintenanceModeWorkflow = injector.getInstance(MaintenanceModeWorkflow.class);
        String stage = maintenanceModeWorkflow.stage();

        // A null or done stage means no maintenance stage is active and the request proceeds.
        return stage != null && !stage.equals("/maintenance-mode-done");
    }
}
