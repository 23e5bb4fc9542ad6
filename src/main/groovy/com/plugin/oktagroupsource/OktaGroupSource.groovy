/*
 * Supplies a user's group names by asking the Okta users API which groups the signed-in account
 * belongs to, for Rundeck's user group source service. getGroups first checks the enabled flag,
 * that the current login is an OAuth2 token, and that the token and hostname settings are set,
 * returning an empty list when any check fails. It then reads the subject claim from the login
 * principal, calls the groups endpoint with the API token, keeps groups whose type is in
 * includedGroupTypes, and returns their profile names. Failures during the request or parsing are
 * logged and yield an empty list.
 */
package com.plugin.oktagroupsource

import com.dtolabs.rundeck.core.plugins.Plugin
import com.dtolabs.rundeck.core.plugins.configuration.PropertyScope
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty
import com.dtolabs.rundeck.plugins.descriptions.SelectValues
import com.dtolabs.rundeck.plugins.user.groups.UserGroupSourcePlugin
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import groovy.transform.PackageScope

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.SecurityContextHolder

@Plugin(service = 'UserGroupSource', name = 'OktaGroupSource')
@PluginDescription(title = 'Okta Group Source', description = 'Get Okta groups from the Okta API')
class OktaGroupSource implements UserGroupSourcePlugin {

    private static final Logger LOG = LoggerFactory.getLogger(OktaGroupSource)

    private static final String APP_JSON = 'application/json'
    /**
     * Static, so one mapper parses the response bodies of every instance.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper()
    /**
     * Each plugin instance keeps one client and reuses it for every lookup.
     */
    OkHttpClient client = new OkHttpClient()

    @PluginProperty(name = 'apiToken', title = 'API Token', description = 'Your Okta API Token that will be used to list user groups', scope = PropertyScope.Framework)
    String apiToken

    @PluginProperty(name = 'oktaHostName', title = 'Okta Hostname', description = 'The hostname of your Okta server', scope = PropertyScope.Framework)
    String oktaHostname

    @PluginProperty(name = 'includedGroupTypes', title = 'Add Okta Group Types', description = 'The Okta group types to include for the user', scope = PropertyScope.Framework, defaultValue = 'OKTA_GROUP')
    @SelectValues(values = ["APP_GROUP", "OKTA_GROUP"], freeSelect = true, multiOption = true)
    List<String> includedGroupTypes = ['OKTA_GROUP']

    @PluginProperty(name = 'enabled', title = 'Enabled', description = 'Enable this plugin', scope = PropertyScope.Framework, defaultValue = 'false')
    boolean enabled = false

    /**
     * Prepended to oktaHostname, so the hostname setting is used without a scheme.
     */
    String protocol = 'https://'

    @Override
    List<String> getGroups(final String username, final Map<String, Object> config) {
        List roles = []

        if (!enabled) {
            return roles
        }

        // Only OAuth2 logins carry the principal attributes read below, so other logins get no
        // groups from this source.
        if (SecurityContextHolder.context.authentication.class.canonicalName != 'org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken') {
            return roles
        }

        if (!apiToken) {
            writeErrorLog('API Token is required.')
            return roles
        }

        if (!oktaHostname) {
            writeErrorLog('Okta hostname is required.')
            return roles
        }

        // The Okta user id comes from the login's subject claim, not from the username argument.
        String userid = SecurityContextHolder.context.authentication.principal.attributes.sub

        String apiUrl = "${protocol}${oktaHostname}/api/v1/users/${userid}/groups"
        LOG.debug('retrieving groups for user: ' + userid)
        LOG.debug("API Url: $apiUrl")

        Request rq = new Request.Builder()
                .addHeader('Accept', APP_JSON)
                .addHeader('Content-Type', APP_JSON)
                .addHeader('Authorization', "SSWS ${apiToken}")
                .url(apiUrl)
                .build()

        Response rsp = null
        try {
            rsp = client.newCall(rq).execute()
            // The body is read whatever the HTTP status, and a body that is not a JSON array makes
            // readValue throw, which the catch below turns into an empty list.
            String responseText = rsp.body().string()
            if (LOG.traceEnabled) LOG.trace("Okta Payload: ${responseText}")

            // The anonymous subclass keeps the generic type, so Jackson builds a list of maps.
            def typeRef = new TypeReference<ArrayList<HashMap>>() {
            }
            def oktaRoles = jsonMapper.readValue(responseText, typeRef)
            // Groovy map access reads type and profile.name; a group without a profile throws, so
            // the catch discards every group for that call.
            roles = oktaRoles.findAll {
                includedGroupTypes.contains(it.type)
            }.collect { it.profile.name }
            LOG.debug("Adding roles: ${roles}")
        } catch (Exception ex) {
            LOG.error('Failed to fetch user groups from Okta', ex)
        } finally {
            // rsp stays null if execute threw; closing releases the connection.
            if (rsp) {
                rsp.close()
            }
        }

        return roles
    }

    @PackageScope
    void writeErrorLog(final String msg) {
        LOG.error(msg)
    }
}
