/*
 * Stand-in for the remote repository server (not the real one): serves a folder over HTTP on
 * 127.0.0.1 under /hcss/, as a proxy (GET http://host/hcss/path) as well as plainly (GET /hcss/path).
 * latest.php?track=T answers the newest version folder of track T under any project of the folder.
 * With user:password given, it answers 407 until a request carries those proxy credentials.
 *
 * Usage: java -cp target/classes standin.RepositoryServer <folder> [port] [user:password]
 */
package standin;

import hcss.common.Version;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepositoryServer {

    public static void main( String[] args ) throws IOException {
        if ( args.length < 1 ) {
            System.err.println( "Usage: RepositoryServer <folder> [port] [user:password]" );
            System.exit( 1 );
        }
        HttpServer server = start( new File( args[0] ), args.length > 1 ? Integer.parseInt( args[1] ) : 0,
            args.length > 2 ? args[2] : null );
        System.out.println( "Repository stand-in serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort() );
    }

    /**
     * @param port        0 for any free port.
     * @param credentials user:password the proxy asks for; null for none.
     */
    public static HttpServer start( File root, int port, String credentials ) throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", exchange -> {
            try {
                handle( exchange, root, credentials );
            } finally {
                exchange.close();
            }
        } );
        server.start();
        return server;
    }

    private static void handle( HttpExchange exchange, File root, String credentials ) throws IOException {
        if ( credentials != null ) {
            String expected = "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
            if ( !expected.equals( exchange.getRequestHeaders().getFirst( "Proxy-Authorization" ) ) ) {
                exchange.getResponseHeaders().set( "Proxy-Authenticate", "Basic realm=\"repository\"" );
                send( exchange, 407, "proxy authentication required\n" );
                return;
            }
        }
        String path = exchange.getRequestURI().getPath();
        if ( path.equals( "/hcss/latest.php" ) ) {
            String query = exchange.getRequestURI().getQuery();
            String latest = query != null && query.startsWith( "track=" ) ? latest( root, query.substring( 6 ) ) : null;
            send( exchange, latest != null ? 200 : 404, latest != null ? latest + "\n" : "no such track\n" );
            return;
        }
        File file = path.startsWith( "/hcss/" ) ? new File( root, path.substring( 6 ) ) : null;
        if ( file == null || !file.isFile() ) {
            send( exchange, 404, "not found: " + path + "\n" );
            return;
        }
        exchange.sendResponseHeaders( 200, file.length() );
        OutputStream out = exchange.getResponseBody();
        Files.copy( file.toPath(), out );
        out.close();
    }

    /**
     * @return the newest version folder root/project/track/version, or null.
     */
    private static String latest( File root, String track ) {
        String newest = null;
        for ( File project : list( root ) ) {
            for ( File version : list( new File( project, track ) ) ) {
                try {
                    if ( newest == null || Version.parse( version.getName() ).compareTo( Version.parse( newest ) ) > 0 ) {
                        newest = version.getName();
                    }
                } catch ( NumberFormatException notAVersion ) {
                    // not a version folder
                }
            }
        }
        return newest;
    }

    private static File[] list( File dir ) {
        File[] files = dir.listFiles( File::isDirectory );
        return files != null ? files : new File[0];
    }

    private static void send( HttpExchange exchange, int status, String text ) throws IOException {
        byte[] body = text.getBytes( StandardCharsets.UTF_8 );
        exchange.sendResponseHeaders( status, body.length );
        OutputStream out = exchange.getResponseBody();
        out.write( body );
        out.close();
    }
}
