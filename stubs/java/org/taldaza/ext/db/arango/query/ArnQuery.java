package org.taldaza.ext.db.arango.query;

/**
 * Stand-in for the maker's library class (not served anywhere): builds a query text clause by clause, the loop
 * variable being "t1", e.g. "FOR t1 IN coll FILTER t1.a==@a SORT t1.b asc RETURN t1", written from the project's
 * callers.
 */
public class ArnQuery {

    private static final String VAR = "t1";

    private final StringBuilder _text;

    public ArnQuery() {
        _text = new StringBuilder();
    }

    // ------------------------------------------------------------------------
    //                      c l a u s e s
    // ------------------------------------------------------------------------

    public ArnQuery FOR(final String collection) {
        return this.append("FOR " + VAR + " IN " + collection);
    }

    /**
     * FOR over the documents of a geo-indexed collection within radius metres of (lat, lng), nearest first, each
     * with its distance in the attribute distanceName.
     */
    public ArnQuery WITHIN(final String collection, final String lat, final String lng, final String radius,
                           final String distanceName) {
        return this.append("FOR " + VAR + " IN WITHIN(" + collection + ", " + lat + ", " + lng + ", "
                + radius + ", " + distanceName + ")");
    }

    public ArnQuery FILTER(final String expression) {
        return this.append("FILTER " + expression);
    }

    public ArnQuery SORT(final String expression) {
        return this.append("SORT " + expression);
    }

    public ArnQuery RETURN(final String expression) {
        return this.append("RETURN " + expression);
    }

    @Override
    public String toString() {
        return _text.toString();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private ArnQuery append(final String clause) {
        if (_text.length() > 0) {
            _text.append(' ');
        }
        _text.append(clause);
        return this;
    }
}
