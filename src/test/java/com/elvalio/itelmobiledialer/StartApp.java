package com.elvalio.itelmobiledialer;

import com.elvalio.itelmobiledialer.dialer.call.StartPeer;
import com.elvalio.revechatsdk.ui.StartAgent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Accounts;

/**
 * The start command (README "Start"): the stand-in servers, then the app from its launcher under
 * Robolectric, every screen it opens printed, driven by the person's commands on stdin. Not a test
 * (surefire's patterns leave it out); main runs it through JUnit, which Robolectric needs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String HELP = "commands: type <id> <text> | tap <id or text> | touch | press <id or text> | done <id> | menu | tab <label> | back"
            + " | wait <seconds> | show | launch | reinstall | permissions allow|deny | quit\n  the other user: " + StartPeer.HELP + "\n  the live chat's agent: " + StartAgent.HELP;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception e) {
                // the person's input ended
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        AppHost host = new AppHost();
        host.out = System.out;
        // A user who signed up on another device, to log in with, and Bob of the phone book, who has the app too.
        Accounts.put("79001234567", "1234");
        Accounts.put("79123450002", "5678");
        // Registrations as short as a switch grants them: a phone that lost its account to another hears of it within a minute.
        host.switchServer.maxExpires = 60;
        System.out.println("stand-ins on 127.0.0.1: switch " + host.switchServer.port() + ", HTTP API " + host.http.baseUrl()
                + ", IM/conference " + host.conference.url() + ", operator " + host.operator.baseUrl() + ", Drive " + host.drive.rootUrl()
                + ", live chat " + host.liveChat.socketUrl());
        System.out.println("accounts the switch knows: 79001234567, password 1234; 79123450002, password 5678");
        System.out.println(HELP);
        // The first account above (or another), played from this prompt as another phone (the "peer" commands).
        StartPeer peer = new StartPeer(host.switchServer.port(), host.conference.url(), System.out);
        // The live chat's agent, played from this prompt too (the "agent" commands).
        StartAgent agent = new StartAgent(host.liveChat.socketUrl(), System.out);
        host.launch();
        for (boolean ended = false; ; ended = host.exited) {
            if (host.exited && !ended) System.out.println("(the app ended its process; launch opens it again)");
            String line = input.poll();
            if (line == null) {
                host.run(200);
                continue;
            }
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "tap": host.tap(line.substring(4).trim()); break;
                    case "touch": host.touch(); break;
                    case "press": host.press(line.substring(6).trim()); break;
                    case "done": host.done(words[1]); break;
                    case "menu": host.menu(); break;
                    case "tab": host.tab(line.substring(4).trim()); break;
                    case "back": host.back(); break;
                    case "wait": host.run(1000L * Integer.parseInt(words[1])); break;
                    case "show": System.out.println(host.screen()); break;
                    case "launch": host.launch(); break;
                    case "reinstall": host.reinstall(); break;
                    case "permissions": host.allowPermissions = !"deny".equals(words[1]); break;
                    case "peer": peer.command(line.substring(4)); break;
                    case "agent": agent.command(line.substring(5)); break;
                    case "quit": host.stop(); return;
                    case "": break;
                    default: System.out.println(HELP);
                }
            } catch (RuntimeException | AssertionError e) {
                System.out.println("(" + e.getMessage() + ")");
            }
        }
    }
}
