/*
 * Installs a shop bot whose script adds or removes cart items from the words of a text and always
 * replies with the cart's size, total, net total, discount percent and emptiness. The sender id
 * gives each user a cart of their own.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.cart;

import com.sytevik.server.ServerFixture;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A shop bot keeps each user's cart through $cart: items added and replaced by uid, totals with discounts, removal.
 */
class BotUserCartTest {

    @Test
    void cartAddsReplacesAndRemovesItemsAndKeepsTotalsPerUser() throws Exception {
        ServerFixture.start();
        ServerFixture.installBot(new JSONObject().put("_key", "cart_shop").put("path", "cart_shop").put("name", "Shop")
                        .put("account_id", ServerFixture.register("cart-owner@example.com").getString("_key")),
                Map.of("config/config.json", "{}", "index.js", "var bot = {onText: function (r) { var w = r.text().split(' ');"
                        + " if (w[0] === 'add') { $cart.add({uid: w[1], name: w[1], price: +w[2], qty: +w[3], discount_value: +w[4] || 0}); }"
                        + " if (w[0] === 'remove') { $cart.remove(w[1]); }"
                        + " var i = $cart.getInfo(); return {text: i.size + ' ' + i.total_price + ' ' + i.total_net_price"
                        + " + ' ' + i.total_discount_perc + ' ' + $cart.isEmpty()}; }}; bot;"));
        assertEquals("0 0 0 0 true", say("u1", "show"));
        // Trace: pizza 10 × 2 is 20, and 1.5 off each unit makes 17, a discount of 3 in 20, which
        // is 15. Adding cola 3 × 1 gives 23 and 20, and 3 in 23 is about 13.043. Cola again with
        // qty 4 replaces it, giving 32 and 29, and 3 in 32 is 9.375.
        assertEquals("1 20 17 15 false", say("u1", "add pizza 10 2 1.5"));
        assertEquals("2 23 20 13.043 false", say("u1", "add cola 3 1"));
        // the same uid replaces the item
        assertEquals("2 32 29 9.375 false", say("u1", "add cola 3 4"));
        assertEquals("0 0 0 0 true", say("u2", "show"));
        // Removing pizza leaves cola's 12, which has no discount.
        assertEquals("1 12 12 0 false", say("u1", "remove pizza"));
    }

    private static String say(final String user, final String text) throws Exception {
        final String request = new JSONObject().put("bot_id", "cart_shop").put("type", "text")
                .put("sender_id", "cart_shop." + user).put("text", text).toString();
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).getString("text");
    }
}
