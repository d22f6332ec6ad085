/*
 * Starts a local Jetty server that wires the extensions as the host would: the PAR servlet, a
 * filter in front of the authorization endpoint servlet, a single reference store servlet for both
 * drop-off and pick-up, and the client registration servlet backed by a configured plug-in. main
 * reads the two JSON files, starts the server and then blocks on it. start configures the plug-in
 * and loads the host data into the client manager before it adds any servlet, so a configuration
 * that fails validation stops startup before the server listens. configure gathers the errors of
 * every field and whole-configuration validator and throws them together in one
 * ValidationException.
 */
package com.teltatec.example;

import com.teltatec.cdr.par.PARAuthorizationParamFilter;
import com.teltatec.cdr.par.PARRequestServlet;
import com.teltatec.clientregistration.CDRAUPlugin;
import com.teltatec.sdk.GuiConfigDescriptor;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.sourceid.host.AuthorizationEndpointServlet;
import org.sourceid.host.ClientRegistrationServlet;
import org.sourceid.host.ReferenceStoreServlet;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * The start: does the host's part around the extensions, on http://localhost:{port} (-Dport, default 9031).
 * Arguments: [plug-in configuration file] [host data file], by default example/plugin-config.json and
 * example/host-data.json.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to the example files, which are resolved against the working
        // directory.
        JSONObject pluginConfiguration = read(args.length > 0 ? args[0] : "example/plugin-config.json");
        JSONObject hostData = read(args.length > 1 ? args[1] : "example/host-data.json");
        Server server;
        try {
            // Integer.getInteger reads the port system property and uses 9031 when it is absent or
            // not a number.
            server = start(Integer.getInteger("port", 9031), pluginConfiguration, hostData);
        } catch (ValidationException e) {
            // A refused configuration prints each error on its own line and ends the process with
            // status 1; the return lets server count as assigned below.
            e.getErrors().forEach(System.err::println);
            System.exit(1);
            return;
        }
        // Keeps the main thread waiting until the server stops.
        server.join();
    }

    static Server start(int port, JSONObject pluginConfiguration, JSONObject hostData) throws Exception {
        String baseUrl = "http://localhost:" + port;
        // The base URL becomes the host.issuer system property before the plug-in is configured.
        System.setProperty("host.issuer", baseUrl);
        CDRAUPlugin plugin = configure(pluginConfiguration);
        MgmtFactory.getClientManager().load(hostData);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(PARRequestServlet.class, "/as/par").setInitParameter("PFBaseURL", baseUrl);
        // As a filter it runs ahead of the authorization endpoint servlet, and only for direct
        // REQUEST dispatches.
        context.addFilter(PARAuthorizationParamFilter.class, "/as/authorization.oauth2",
                EnumSet.of(DispatcherType.REQUEST)).setInitParameter("PFBaseURL", baseUrl);
        context.addServlet(AuthorizationEndpointServlet.class, "/as/authorization.oauth2");
        // One holder mapped at both paths, so drop-off and pick-up share one servlet instance and
        // the references it stores.
        ServletHolder referenceStore = new ServletHolder(new ReferenceStoreServlet());
        context.addServlet(referenceStore, "/ext/ref/dropoff");
        context.addServlet(referenceStore, "/ext/ref/pickup");
        context.addServlet(new ServletHolder(new ClientRegistrationServlet(plugin)), "/as/clients.oauth2/*");

        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * As the host does on save: fills in the fields' defaults, runs the field and the whole-configuration
     * validators, reports all their errors together, else configures the plug-in.
     */
    static CDRAUPlugin configure(JSONObject values) throws ValidationException {
        CDRAUPlugin plugin = new CDRAUPlugin();
        GuiConfigDescriptor descriptor = plugin.getPluginDescriptor().getGuiConfigDescriptor();
        Configuration configuration = new Configuration("CDRAUPlugin");
        List<String> errors = new ArrayList<>();
        for (FieldDescriptor fieldDescriptor : descriptor.getFields()) {
            Object value = values.get(fieldDescriptor.getName());
            // A field absent from the JSON takes the descriptor's default; a present value is
            // stored as its toString text, so JSON true becomes the text true.
            Field field = new Field(fieldDescriptor.getName(), value == null ? fieldDescriptor.getDefaultValue() : value.toString());
            configuration.addField(field);
            // A failing validator's errors are collected instead of thrown, so one save reports
            // every failing field.
            for (FieldValidator validator : fieldDescriptor.getValidators()) {
                try {
                    validator.validate(field);
                } catch (ValidationException e) {
                    errors.addAll(e.getErrors());
                }
            }
        }
        // Whole-configuration validators run even after field validators have failed, and their
        // errors join the same list.
        for (ConfigurationValidator validator : descriptor.getValidators()) {
            try {
                validator.validate(configuration);
            } catch (ValidationException e) {
                errors.addAll(e.getErrors());
            }
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
        // Reached only when no validator reported an error.
        plugin.configure(configuration);
        return plugin;
    }

    private static JSONObject read(String path) throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            // Throws ClassCastException when the file's top level is not a JSON object.
            return (JSONObject) new JSONParser().parse(reader);
        }
    }
}
