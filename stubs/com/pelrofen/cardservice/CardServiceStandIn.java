// Stand-in for the app's card service (top decks, news feeds and players under <base>/top/, news/ and
// player/), which can't be had here: a plain HTTP server on 127.0.0.1 that answers from its own small
// store, store.json beside this file.
package com.pelrofen.cardservice;

import com.google.gson.Gson;
import com.pelrofen.pelrofen.ClashRoyale;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardServiceStandIn {
    private static class Store {
        long seasont;
        List<ClashRoyale.Player> players;
        List<ClashRoyale.Player> decks;
        Map<String, ClashRoyale.News> news;
    }

    private final Gson gson = new Gson();
    private final Store store;
    private final HttpServer server;

    public CardServiceStandIn() throws IOException {
        store = gson.fromJson(new InputStreamReader(CardServiceStandIn.class.getResourceAsStream("store.json"),
                StandardCharsets.UTF_8), Store.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /**
     * The address to put in the app's "service.base" setting.
     */
    public String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        Object answer = null;
        if (path.endsWith("/top/")) {
            answer = top(query);
        } else if (path.endsWith("/news/")) {
            answer = store.news.get(query.get("uri"));
        } else if (path.endsWith("/player/") && query.get("tag") != null) {
            for (ClashRoyale.Player p : store.players) {
                if (p.equalsTag(query.get("tag"))) {
                    ClashRoyale.PlayerWrapper wrapper = new ClashRoyale.PlayerWrapper();
                    wrapper.player = p;
                    answer = wrapper;
                }
            }
        }
        byte[] body = (answer == null) ? "not found".getBytes(StandardCharsets.UTF_8)
                : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((answer == null) ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * "&base=1000" asks for the challenge decks, "&top" for all top decks. Otherwise the request
     * names card levels: with more than 8 of them a deck must be built from those cards at or below
     * them, with 8 or fewer it must hold each of them at or below its level.
     */
    private ClashRoyale.Top top(Map<String, String> query) {
        Map<String, Integer> named = new HashMap<>();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (ClashRoyale.isCardKey(e.getKey())) named.put(e.getKey(), Integer.parseInt(e.getValue()));
        }
        ClashRoyale.Top top = new ClashRoyale.Top();
        top.seasont = store.seasont;
        top.decks = new ArrayList<>();
        for (ClashRoyale.Player deck : store.decks) {
            boolean challenge = deck.base == 1000;
            boolean match;
            if (query.containsKey("base")) {
                match = challenge && String.valueOf(deck.base).equals(query.get("base"));
            } else if (query.containsKey("top")) {
                match = !challenge;
            } else {
                int held = 0;
                match = !challenge && !named.isEmpty();
                for (ClashRoyale.Card c : deck.cards) {
                    Integer level = named.get(c.getKey());
                    if (level != null && c.level <= level) held++;
                }
                match &= (named.size() > 8) ? held == deck.cards.size() : held == named.size();
            }
            if (match) top.decks.add(deck);
        }
        return top;
    }
}
