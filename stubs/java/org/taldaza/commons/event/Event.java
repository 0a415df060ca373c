package org.taldaza.commons.event;

/**
 * Stand-in for the maker's library class (not served anywhere): an event carried on the message bus (name, tag and
 * payload), written from the project's callers.
 */
public class Event {

    private String _name;
    private String _tag;
    private Object _data;

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    public String getTag() {
        return _tag;
    }

    public void setTag(final String tag) {
        _tag = tag;
    }

    public void setData(final Object data) {
        _data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + _name + ", tag=" + _tag + ", data=" + _data + "}";
    }

}
