/*
 * Stand-in for the Okta users API, which these machines can't reach. It serves only the route the
 * plug-in calls, GET /api/v1/users/{id}/groups, answering from a JSON data file that maps each user
 * id to its groups. Run: OktaStub PORT API_TOKEN DATA_FILE
 */
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class OktaStub {

    private static final ObjectMapper jsonMapper = new ObjectMapper()

    static HttpServer start(int port, String apiToken, File dataFile) {
        Map<String, List> users = jsonMapper.readValue(dataFile, Map)
        HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/api/v1/users/') { HttpExchange ex ->
            def route = ex.requestURI.path =~ '^/api/v1/users/([^/]+)/groups$'
            String userId = route.matches() ? route.group(1) : null
            int status = 200
            def body = users[userId]
            if (ex.requestHeaders.getFirst('Authorization') != "SSWS ${apiToken}".toString()) {
                status = 401
                body = [errorSummary: 'Invalid token provided']
            } else if (ex.requestMethod != 'GET' || body == null) {
                status = 404
                body = [errorSummary: "Not found: ${ex.requestURI.path}".toString()]
            }
            byte[] bytes = jsonMapper.writeValueAsBytes(body)
            ex.responseHeaders.add('Content-Type', 'application/json')
            ex.sendResponseHeaders(status, bytes.length)
            ex.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        server
    }

    static void main(String[] args) {
        start(args[0] as int, args[1], new File(args[2]))
        println "Okta stand-in listening on localhost:${args[0]}"
    }
}
