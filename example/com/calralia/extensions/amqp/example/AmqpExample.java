// The example program: builds the AMQP extension through ExtensionHost from name=value arguments on
// its command line, then runs one command a line from standard input and prints what each gives.
package com.calralia.extensions.amqp.example;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.AmqpConnector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.extension.api.runtime.operation.Result;

public final class AmqpExample {

  private AmqpExample() {
  }

  public static void main(String[] args) throws Exception {
    int status = 0;
    Map<String, String> settings = settings(args);
    try (ExtensionHost host = new ExtensionHost(AmqpConnector.class, settings)) {
      System.out.println("Connected. One command a line: an operation and its"
          + " name=value parameters, listener, stop, begin, commit, rollback or quit.");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line = in.readLine(); line != null && execute(host, line); line = in.readLine()) {
      }
    } catch (Exception e) {
      System.out.println("ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage());
      status = 1;
    }
    // RabbitMQ client threads may linger after the connection is closed.
    System.exit(status);
  }

  /**
   * The settings: name=value arguments over the defaults, host from AMQP_HOST (else localhost) and
   * port from AMQP_PORT when set.
   */
  public static Map<String, String> settings(String... args) {
    Map<String, String> settings = new LinkedHashMap<>();
    String host = System.getenv("AMQP_HOST");
    String port = System.getenv("AMQP_PORT");
    settings.put("host", host == null || host.isBlank() ? "localhost" : host);
    if (port != null && !port.isBlank()) {
      settings.put("port", port);
    }
    settings.putAll(ExtensionHost.pairs(args));
    return settings;
  }

  /** Runs one command line and prints its result or error; false when the line is quit. */
  static boolean execute(ExtensionHost host, String line) {
    String[] words = line.trim().split("\\s+", 2);
    try {
      Map<String, String> parameters = ExtensionHost.parse(words.length > 1 ? words[1] : "");
      switch (words[0]) {
        case "" -> {
        }
        case "quit" -> {
          return false;
        }
        case "listener" -> {
          host.startSource(parameters, AmqpExample::flow);
          System.out.println("listener started");
        }
        case "stop" -> {
          host.stopSource();
          System.out.println("listener stopped");
        }
        case "begin" -> {
          host.begin();
          System.out.println("OK");
        }
        case "commit" -> {
          host.commit();
          System.out.println("OK");
        }
        case "rollback" -> {
          host.rollback();
          System.out.println("OK");
        }
        default -> System.out.println(ExtensionHost.describe(host.run(words[0], parameters)));
      }
    } catch (Exception e) {
      System.out.println(host.describeError(e));
    }
    return true;
  }

  /** The listener's flow: prints the message and answers with the text it received. */
  static Object flow(Result<InputStream, AmqpAttributes> message) {
    System.out.println("listener got " + ExtensionHost.describe(message).replace("\n", "\n  "));
    return ExtensionHost.text(message.getOutput());
  }
}
