/*
 * Stands in for the Rundeck server: loads the built plug-in jar as the server does, configures it,
 * signs a user in through OAuth2 and prints the groups that getGroups returns.
 * Run: HostExample USER_ID oktaHostName=localhost:8089 apiToken=... [includedGroupTypes=...] enabled=true
 */
import com.dtolabs.rundeck.core.plugins.BasePluginProviderService
import com.dtolabs.rundeck.core.plugins.JarPluginProviderLoader
import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.dtolabs.rundeck.plugins.user.groups.UserGroupSourcePlugin
import java.nio.file.Files
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.core.user.DefaultOAuth2User

class HostExample {

    static void main(String[] args) {
        File jar = new File('target').listFiles().find { it.name.endsWith('.jar') }
        File cache = Files.createTempDirectory('plugins').toFile()
        def service = new BasePluginProviderService('UserGroupSource', UserGroupSourcePlugin)
        def plugin = new JarPluginProviderLoader(jar, cache, cache).load(service, 'OktaGroupSource')
        PluginAdapterUtility.configureObjectFieldsWithProperties(plugin, args.drop(1).collectEntries { it.split('=', 2) as List })
        plugin.protocol = 'http://'
        def user = new DefaultOAuth2User(AuthorityUtils.createAuthorityList('ROLE_USER'), [sub: args[0]], 'sub')
        SecurityContextHolder.context.authentication = new OAuth2AuthenticationToken(user, user.authorities, 'okta')
        println plugin.getGroups(args[0], [:])
    }
}
