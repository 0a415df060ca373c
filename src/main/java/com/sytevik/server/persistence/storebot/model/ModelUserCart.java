/*
 * Keeps a user's shopping cart as a document holding a user id, a currency and a list of item
 * documents, plus computed totals and a list of store ids. Every structural change (add, remove,
 * clear) ends in recalcTotal, which clears a cache flag and reruns calcTotal. calcTotal walks the
 * enabled items, writes each item's line price and line net price, then stores cart totals as text
 * fields along with the distinct store ids. The total getters call calcTotal first, but it does no
 * work while the flag is set. The nested ModelUserCartItem class describes one line and fills in
 * defaults for store, enabled flag, quantity and price.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.MathUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.arango.serialization.ArangoMapDocument;

public class ModelUserCart extends BaseModel {

    /* collection */
    public static final String COLLECTION = "users_cart";

    /* chiavi */
    public static final String FLD_USER_ID = "user_id";
    public static final String FLD_ITEMS = "items";

    /* campi */
    public static final String FLD_CURRENCY = "currency";

    /* calcolati */
    private static final String FLD_CALC_TOTAL_PRICE = "total_price";
    private static final String FLD_CALC_TOTAL_NET_PRICE = "total_net_price";
    private static final String FLD_CALC_TOTAL_DISCOUNT_VALUE = "total_discount_value";
    private static final String FLD_CALC_TOTAL_DISCOUNT_PERC = "total_discount_perc";
    private static final String FLD_CALC_STORES = "stores";

    /**
     * Cache flag for the computed totals: while true, calcTotal returns immediately, so changes
     * made to items obtained from items() (quantity, price, discount, enabled) are not reflected
     * until addToCart, removeFromCart or clearCart triggers a recalculation.
     */
    private boolean _initialized_total = false;

    /**
     * The flag starts false, so the totals are first computed when a total getter or
     * stores-related recalculation runs.
     */
    public ModelUserCart() {
    }

    public ModelUserCart(Object item) {
        super(item);
        // Computes totals straight away so the loaded document carries up-to-date total fields.
        this.calcTotal(); // inizializza i totali
    }

    // Propertys
    // ----------------------------------------------

    /**
     * id utente
     *
     * @return
     */
    public String userId() {
        return super.getString(FLD_USER_ID);
    }

    /**
     * id utente
     *
     * @param value
     * @return
     */
    public ModelUserCart userId(String value) {
        super.put(FLD_USER_ID, value);
        return this;
    }

    /**
     * valuta
     *
     * @return
     */
    public String currency() {
        return super.getString(FLD_CURRENCY);
    }

    /**
     * valuta
     *
     * @param value
     * @return
     */
    public ModelUserCart currency(String value) {
        super.put(FLD_CURRENCY, value);
        return this;
    }

    /**
     * oggetti nel carrello
     *
     * @return
     */
    public Collection<ModelUserCartItem> items() {
        // Each call wraps raw list entries, such as maps read from storage, in ModelUserCartItem
        // and leaves already wrapped entries unchanged, so callers always iterate typed items.
        super.getList(FLD_ITEMS).replaceAll(item -> item instanceof ModelUserCartItem ? item : new ModelUserCartItem(item));
        return super.getList(FLD_ITEMS);
    }

    /**
     * svuota il carrello
     */
    public void clearCart() {
        this.items().clear();
        // Recalculation after clearing resets all totals to zero and empties the stores list.
        this.recalcTotal();
    }

    /**
     * controlla se il carrello e' vuoto
     *
     * @return
     */
    public boolean isCartEmpty() {
        // Counts every item, disabled ones included, unlike cartSize.
        return this.items().isEmpty();
    }

    /**
     * ritorna il size del carrello
     *
     * @return
     */
    public int cartSize() {
        // Only enabled items are counted: three items with one disabled give 2.
        Collection<ModelUserCartItem> array = items();
        int count = 0;
        for (ModelUserCartItem item : array) {
            if (item.enabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * controlla se un uid e' gia' presente nel carrello
     *
     * @param uid
     * @return
     */
    public boolean contains(String uid) {
        if (StringUtils.hasText(uid)) {
            // Matches items by their "uid" field through CollectionUtils.indexOf; a blank uid
            // always gives false.
            return CollectionUtils.indexOf(this.items(), "uid", uid) > -1;
        }
        return false;
    }

    /**
     * aggiunge un oggetto nel carrello
     *
     * @param item
     */
    public void addToCart(ModelUserCartItem item) {
        String uid = item.uid();
        // Items without a uid are ignored and never enter the cart; a null item throws
        // NullPointerException here.
        if (StringUtils.hasText(uid)) {
            // An item with a uid already in the cart replaces the old one: the old entry is
            // removed first, so each uid appears at most once.
            if (this.contains(uid)) {
                this.removeFromCart(uid);
            }
            // The new or replacing item goes to the end of the list before totals are recomputed.
            this.items().add(item);
            this.recalcTotal();
        }
    }

    /**
     * rimuove un oggetto dal carrello
     *
     * @param item
     */
    public void removeFromCart(ModelUserCartItem item) {
        this.removeFromCart(item.uid());
    }

    /**
     * rimuove un oggetto dal carrello
     *
     * @param uid
     */
    public void removeFromCart(String uid) {
        Collection<ModelUserCartItem> array = this.items();
        // Finds the item by uid through CollectionUtils.get; when nothing matches, the cart and
        // its totals are left unchanged.
        ModelUserCartItem item = CollectionUtils.get(array, "uid", uid);
        if (null != item) {
            array.remove(item);
            this.recalcTotal();
        }
    }

    // Calcolati
    // ----------------------------------------------

    /**
     * calcola il totale
     *
     * @return
     */
    public double totalPrice() {
        // calcTotal only runs its loop when the cache flag is clear; otherwise the last stored
        // value is read.
        this.calcTotal();
        return super.getDouble(FLD_CALC_TOTAL_PRICE);
    }

    /**
     * calcola il totale netto
     *
     * @return
     */
    public double totalNetPrice() {
        this.calcTotal();
        return super.getDouble(FLD_CALC_TOTAL_NET_PRICE);
    }

    /**
     * calcola lo sconto in valore assoluto (del totale)
     *
     * @return
     */
    public double totalDiscountValue() {
        this.calcTotal();
        return super.getDouble(FLD_CALC_TOTAL_DISCOUNT_VALUE);
    }

    /**
     * calcola lo sconto sul totale
     *
     * @return
     */
    public double totalDiscountPerc() {
        this.calcTotal();
        return super.getDouble(FLD_CALC_TOTAL_DISCOUNT_PERC);
    }

    /**
     * stores ids
     *
     * @return
     */
    public JSONArray stores() {
        // Creates an empty array on first access so callers always receive an array.
        if (!super.has(FLD_CALC_STORES)) {
            super.put(FLD_CALC_STORES, new JSONArray());
        }
        return this.getJSONArray(FLD_CALC_STORES);
    }

    /**
     * ritorna una mappa store_id -> items
     *
     * @return
     */
    public Map<String, Collection<ModelUserCartItem>> storeItems() {
        // Groups every item, disabled ones included, by its storeId; unlike calcTotal, a missing
        // store id is not replaced by "default", so such items are grouped under a null key.
        Map<String, Collection<ModelUserCartItem>> response = new HashMap<>();
        Collection<ModelUserCartItem> array = items();
        for (ModelUserCartItem item : array) {
            final String store_id = item.storeId();
            if (!response.containsKey(store_id)) {
                response.put(store_id, new LinkedList<>());
            }
            response.get(store_id).add(item);
        }
        return response;
    }


    // ----------------------------------------------
    // Private
    // ----------------------------------------------

    private void recalcTotal() {
        // Clearing the flag first is what forces calcTotal to run again.
        this._initialized_total = false;
        this.calcTotal();
    }

    private void calcTotal() {
        if (!this._initialized_total) {
            // Reads items through items(), so raw entries are wrapped before their prices are
            // read.
            Collection<ModelUserCartItem> items = this.items();
            Set<String> stores = new HashSet<>();
            double total_price = 0D;
            double total_net_price = 0D;

            for (ModelUserCartItem item : items) {
                // Disabled items add nothing to totals or stores and keep whatever line prices
                // they last had.
                if (item.enabled()) {
                    final double price = item.price();
                    final double qty = item.qty();
                    final double qty_price = price * qty;
                    final double qty_net_price;
                    // An absolute discount takes precedence; the percentage is used only when no
                    // positive absolute discount is set. Price 10, qty 2, discount value 1.5 gives
                    // line price 20 and net 17.
                    if (item.discountValue() > 0D) {
                        qty_net_price = qty_price - (item.discountValue() * qty);
                    } else if (item.discountPerc() > 0D) {
                        // The percentage is multiplied into the price as given, so it is read as a
                        // fraction: price 10, qty 2, discountPerc 0.1 gives net 20 - 2 = 18.
                        qty_net_price = qty_price - (item.price() * item.discountPerc() * qty);
                    } else {
                        qty_net_price = qty_price;
                    }
                    MathUtils.roundCeil(qty_price, 3);
                    // Line values are rounded to three decimals and stored on the item, and the
                    // totals are summed from these rounded values read back through the getters.
                    item.qtyNetPrice(MathUtils.round(qty_net_price, 3)); // aggiorna il net
                    item.qtyPrice(MathUtils.round(qty_price, 3));
                    total_price += item.qtyPrice();
                    total_net_price += item.qtyNetPrice();
                    // store_id
                    final String store_id = item.storeId();
                    // Items with a blank store id are counted under "default"; the set keeps each
                    // store once.
                    stores.add(StringUtils.hasText(store_id) ? store_id : "default");
                }
            }

            /*
             * totale sconti
             */
            final double total_discount_value = total_price - total_net_price;
            // The cart discount percentage is on a 0–100 scale, unlike item discountPerc: total 20
            // and net 17 give a discount of 3 and 15 percent; a zero total gives 0 to avoid
            // division by zero.
            final double total_discount_perc = total_price > 0D ? (100D * total_discount_value) / total_price : 0D;

            /*
             * aggiorna propertys
             */
            super.put(FLD_CALC_TOTAL_PRICE, MathUtils.round(total_price, 3) + "");
            // Totals are stored as text; the total getters read them back with getDouble.
            super.put(FLD_CALC_TOTAL_NET_PRICE, MathUtils.round(total_net_price, 3) + "");
            super.put(FLD_CALC_TOTAL_DISCOUNT_VALUE, MathUtils.round(total_discount_value, 3) + "");
            super.put(FLD_CALC_TOTAL_DISCOUNT_PERC, MathUtils.round(total_discount_perc, 3) + "");

            /*
             * aggiorna stores
             */
            this.put(FLD_CALC_STORES, new JSONArray());
            // The stores field was just replaced with a fresh array, so stores from removed items
            // do not linger; HashSet gives no fixed order.
            JSONArray stores_array = stores();
            for (String store_id : stores) {
                stores_array.put(store_id);
            }

            /*
             * flag per calcolo
             */
            this._initialized_total = true;
        }
    }

    // ---------------------------------------------- STATIC ----------------------------------------------

    public static ModelUserCartItem createItem() {
        // Returns an item carrying the defaults from its no-argument constructor.
        return new ModelUserCartItem();
    }

    public static ModelUserCartItem createItem(Object item) {
        return new ModelUserCartItem(item);
    }

    // ---------------------------------------------- CLASSES ----------------------------------------------

    //items
    public static class ModelUserCartItem extends ArangoMapDocument {

        /**
         * Field names of one cart line; numeric values are stored as text by the setters and read
         * back with getDouble.
         */
        private static final String FLD_STORE_ID = "store_id";
        private static final String FLD_UID = "uid";
        private static final String FLD_ENABLED = "enabled";
        private static final String FLD_NAME = "name";
        private static final String FLD_DESCRIPTION = "description";
        private static final String FLD_IMAGE = "image";
        private static final String FLD_QTY = "qty";
        private static final String FLD_PRICE = "price";
        private static final String FLD_PRICE_TXT = "price_txt";
        private static final String FLD_DISCOUNT_VALUE = "discount_value";
        private static final String FLD_DISCOUNT_PERC = "discount_perc";
        private static final String FLD_CALC_QTY_PRICE = "qty_price";
        private static final String FLD_CALC_QTY_NET_PRICE = "qty_net_price";

        /**
         * A new line defaults to store "default", enabled, quantity 1 and price 0.
         */
        public ModelUserCartItem() {
            this.storeId("default");
            this.enabled(true);
            this.qty(1D);
            this.price(0D);

        }

        /**
         * Defaults are filled in only for fields missing from the wrapped data, so stored values
         * are kept.
         */
        public ModelUserCartItem(Object item) {
            super(item);
            if (!super.has(FLD_STORE_ID)) {
                this.storeId("default");
            }
            if (!super.has(FLD_ENABLED)) {
                this.enabled(true);
            }
            if (!super.has(FLD_QTY)) {
                this.qty(1D);
            }
            if (!super.has(FLD_PRICE)) {
                this.price(0D);
            }
        }

        // Propertys
        // ----------------------------------------------

        /**
         * id negozio dell'oggetto
         *
         * @return
         */
        public String storeId() {
            return this.getString(FLD_STORE_ID);
        }

        /**
         * id negozio dell'oggetto
         *
         * @param value
         * @return
         */
        public ModelUserCartItem storeId(String value) {
            this.put(FLD_STORE_ID, value);
            return this;
        }

        /**
         * uid negli items de carrello
         *
         * @return
         */
        public String uid() {
            return this.getString(FLD_UID);
        }

        /**
         * uid negli items de carrello
         *
         * @param value
         * @return
         */
        public ModelUserCartItem uid(String value) {
            this.put(FLD_UID, value);
            return this;
        }

        /**
         * abilitato
         *
         * @return
         */
        public boolean enabled() {
            return this.getBoolean(FLD_ENABLED);
        }

        /**
         * abilitato
         *
         * @param value
         * @return
         */
        public ModelUserCartItem enabled(boolean value) {
            this.put(FLD_ENABLED, value);
            return this;
        }

        /**
         * nome oggetto
         *
         * @return
         */
        public String name() {
            return this.getString(FLD_NAME);
        }

        /**
         * nome oggetto
         *
         * @param value
         * @return
         */
        public ModelUserCartItem name(String value) {
            this.put(FLD_NAME, value);
            return this;
        }

        /**
         * descrizione oggetto
         *
         * @return
         */
        public String description() {
            return this.getString(FLD_DESCRIPTION);
        }

        /**
         * descrizione oggetto
         *
         * @param value
         * @return
         */
        public ModelUserCartItem description(String value) {
            this.put(FLD_DESCRIPTION, value);
            return this;
        }

        /**
         * immagine oggetto
         *
         * @return
         */
        public String image() {
            return this.getString(FLD_IMAGE);
        }

        /**
         * immagine oggetto
         *
         * @param value
         * @return
         */
        public ModelUserCartItem image(String value) {
            this.put(FLD_IMAGE, value);
            return this;
        }

        /**
         * prezzo in formato testo es.  1,50
         *
         * @return
         */
        public String priceTxt() {
            return this.getString(FLD_PRICE_TXT);
        }

        /**
         * prezzo in formato testo es.  1,50
         *
         * @param value
         * @return
         */
        public ModelUserCartItem priceTxt(String value) {
            this.put(FLD_PRICE_TXT, value);
            return this;
        }

        /**
         * quantita
         *
         * @return
         */
        public double qty() {
            // A missing quantity reads as 1.
            return this.getDouble(FLD_QTY, 1D);
        }

        /**
         * quantita
         *
         * @param value
         * @return
         */
        public ModelUserCartItem qty(double value) {
            // Stored as the double's text, so 2 is kept as "2.0".
            this.put(FLD_QTY, value + "");
            return this;
        }

        /**
         * prezzo
         *
         * @return
         */
        public double price() {
            return this.getDouble(FLD_PRICE);
        }

        /**
         * prezzo
         *
         * @param value
         * @return
         */
        public ModelUserCartItem price(double value) {
            this.put(FLD_PRICE, value + "");
            return this;
        }

        /**
         * sconto in valore assoluto (netto)
         *
         * @return
         */
        public double discountValue() {
            return this.getDouble(FLD_DISCOUNT_VALUE);
        }

        /**
         * sconto in valore assoluto (netto)
         *
         * @param value
         * @return
         */
        public ModelUserCartItem discountValue(double value) {
            this.put(FLD_DISCOUNT_VALUE, value + "");
            return this;
        }

        /**
         * sconto in percentuale
         *
         * @return
         */
        public double discountPerc() {
            // Read by calcTotal as a fraction of the price, not as a 0–100 value.
            return this.getDouble(FLD_DISCOUNT_PERC);
        }

        /**
         * sconto in percentuale
         *
         * @param value
         * @return
         */
        public ModelUserCartItem discountPerc(double value) {
            this.put(FLD_DISCOUNT_PERC, value + "");
            return this;
        }

        /**
         * prezzo netto (calcolato)
         *
         * @return
         */
        public double qtyNetPrice() {
            return this.getDouble(FLD_CALC_QTY_NET_PRICE);
        }

        /**
         * prezzo netto (calcolato)
         *
         * @param value
         * @return
         */
        public ModelUserCartItem qtyNetPrice(double value) {
            this.put(FLD_CALC_QTY_NET_PRICE, value + "");
            return this;
        }

        /**
         * prezzo x qta
         *
         * @return
         */
        public double qtyPrice() {
            return this.getDouble(FLD_CALC_QTY_PRICE);
        }

        /**
         * prezzo x qta
         *
         * @param value
         * @return
         */
        public ModelUserCartItem qtyPrice(double value) {
            this.put(FLD_CALC_QTY_PRICE, value + "");
            return this;
        }
    }

}
