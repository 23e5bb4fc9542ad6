package com.plugin.oktagroupsource

import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.sun.net.httpserver.HttpServer
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.core.user.DefaultOAuth2User
import spock.lang.Shared
import spock.lang.Specification

class OktaGroupSourceTest extends Specification {

    @Shared
    HttpServer okta = OktaStub.start(0, 'secret', new File('stubs/okta-users.json'))

    /**
     * Not shared, so each feature starts with an empty list that the overridden writeErrorLog
     * fills.
     */
    List<String> logged = []

    static Authentication oauth2Login(String userId) {
        def user = new DefaultOAuth2User(AuthorityUtils.createAuthorityList('ROLE_USER'), [sub: userId], 'sub')
        new OAuth2AuthenticationToken(user, user.authorities, 'okta')
    }

    OktaGroupSource plugin(Map settings) {
        def plugin = new OktaGroupSource() {
            @Override
            void writeErrorLog(String msg) { logged << msg }
        }
        PluginAdapterUtility.configureObjectFieldsWithProperties(plugin,
                [oktaHostName: "localhost:${okta.address.port}".toString(), apiToken: 'secret', enabled: 'true'] + settings)
        plugin.protocol = 'http://'
        plugin
    }

    def cleanup() {
        // Without this, one feature's login would leak into the next.
        SecurityContextHolder.clearContext()
    }

    def cleanupSpec() {
        okta.stop(0)
    }

    def 'an OAuth2 login gets the names of its groups of the configured types'() {
        given:
        SecurityContextHolder.context.authentication = oauth2Login('00u1alice')

        expect:
        plugin(settings).getGroups('alice', [:]) == groups

        where:
        settings                                     | groups
        [:]                                          | ['Everyone', 'admin']
        // Adding APP_GROUP to the included types brings in 'deployers', which the default settings
        // leave out.
        [includedGroupTypes: 'APP_GROUP,OKTA_GROUP'] | ['Everyone', 'admin', 'deployers']
    }

    def 'no groups when disabled, for a login that is not OAuth2, or when Okta rejects the call'() {
        given:
        SecurityContextHolder.context.authentication = login

        expect:
        plugin(settings).getGroups('alice', [:]) == []

        where:
        settings           | login
        [enabled: 'false'] | oauth2Login('00u1alice')
        [:]                | new UsernamePasswordAuthenticationToken('alice', 'pw', AuthorityUtils.createAuthorityList('ROLE_USER'))
        [apiToken: 'bad']  | oauth2Login('00u1alice')
    }

    def 'a missing setting is logged and gives no groups'() {
        given:
        SecurityContextHolder.context.authentication = oauth2Login('00u1alice')

        expect:
        plugin(settings).getGroups('alice', [:]) == []
        // Exactly one message must be logged, naming the blank setting.
        logged == [message]

        where:
        settings           | message
        [apiToken: '']     | 'API Token is required.'
        [oktaHostName: ''] | 'Okta hostname is required.'
    }
}
