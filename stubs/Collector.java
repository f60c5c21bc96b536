// A stand-in for the analytics collector, which cannot be had here. Run as
// `java stubs/Collector.java PORT`: on 127.0.0.1:PORT it takes POSTed record lines, prints each,
// appends it to collector.log and answers 200 with the count it took (400 for an empty body).

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class Collector {
    public static void main(String[] args) throws Exception {
        Path log = Path.of("collector.log");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> lines = body.lines().filter(line -> !line.isBlank()).toList();
            synchronized (Collector.class) {
                lines.forEach(System.out::println);
                Files.write(log, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            byte[] reply = String.valueOf(lines.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(lines.isEmpty() ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("collector on http://127.0.0.1:" + args[0] + "/, writing " + log.toAbsolutePath());
    }
}
