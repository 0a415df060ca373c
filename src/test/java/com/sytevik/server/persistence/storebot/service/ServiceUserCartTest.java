/*
 * Saves a cart, reloads it, adds an item to the loaded copy and saves again; the next reload must
 * hold both items in order, with the right total.
 */
package com.sytevik.server.persistence.storebot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytevik.server.persistence.storebot.model.ModelUserCart;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A cart's item list changed after a reload and upserted again reads back whole, with its totals.
 */
class ServiceUserCartTest {

    @Test
    void cartItemsChangedAndReadBack() {
        final ServiceUserCart carts = ServiceUserCart.instance("cart-" + UUID.randomUUID());
        final ModelUserCart cart = new ModelUserCart().userId("u1");
        cart.addToCart(ModelUserCart.createItem().uid("a").price(10D).qty(2D));
        carts.upsert(cart);

        final ModelUserCart loaded = carts.getByUserId("u1");
        loaded.addToCart(ModelUserCart.createItem().uid("b").price(5D));
        carts.upsert(loaded);

        final ModelUserCart again = carts.getByUserId("u1");
        assertEquals(2, again.cartSize());
        // 10 × 2 for item a plus 5 for item b gives 25, which holds with b counted at quantity 1
        // as no qty was set.
        assertEquals(25D, again.totalPrice());
        // reduce keeps the last element, so 'b' coming out shows the items keep the order they
        // were added in.
        assertEquals("b", again.items().stream().reduce((first, second) -> second).get().uid());
    }
}
