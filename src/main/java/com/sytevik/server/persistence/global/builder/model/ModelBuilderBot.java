package com.sytevik.server.persistence.global.builder.model;

import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.commons.BaseChannelArrayProperty;
import com.sytevik.server.persistence.commons.PlatformAttrValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.html.web.webindexer.WebIndexerSettings;

/**
 * Stored bot definition in the builder_bots collection. Nested settings are kept as JSON inside
 * the record, and getters wrap them in a new object on every call.
 */
public class ModelBuilderBot
        extends BaseModel {

    // collection

    public static final String COLLECTION = "builder_bots";

    // fields

    public static final String FLD_BOT_ID = "bot_id";

    public static final String FLD_APP_TOKEN = "app_token";

    public static final String FLD_OWNER_ID = "owner_id";

    public static final String FLD_IS_TEMPLATE = "is_template";

    public static final String FLD_PATH = "path";

    public static final String FLD_ENCODING = "encoding";

    public static final String FLD_VERSION = "version";

    public static final String FLD_NAME = "name";

    public static final String FLD_DESCRIPTION = "description";

    public static final String FLD_SESSION_TIMEOUT = "session_timeout";

    public static final String FLD_IMAGE = "image";

    public static final String FLD_TEMPLATE_ID = "template_id";

    public static final String FLD_UID = "uid";

    public static final String FLD_TOKENS = "tokens";

    public static final String FLD_PLUGINS = "plugins";

    public static final String FLD_CONFIG = "config";

    public static final String FLD_AUTH = "auth";

    // auth levels

    /** the minimum level */
    public static final int AUTH_LEVEL_MIN = 1;

    /** the maximum level */
    public static final int AUTH_LEVEL_MAX = 999;

    // ctors
    public ModelBuilderBot() {
        super();
        // Only this constructor runs init. A bot built from a stored item gets its missing
        // sections from the lazy getters instead.
        init();
    }

    public ModelBuilderBot(Object item) {
        super(item);
        // On load, a stored owner is always set to AUTH_LEVEL_MAX. A lower level saved for the
        // same id is overwritten, and a missing entry is added.
        if (StringUtils.hasText(this.ownerId())) {
            this.setAuth(this.ownerId(), AUTH_LEVEL_MAX);
        }
    }

    /**
     *
     * Gets the app token
     *
     * @return the app token
     */
    public String appToken() {
        return super.getString(FLD_APP_TOKEN);
    }

    /**
     *
     * Sets the app token
     *
     * @param value
     * the app token
     *
     * @return
     * self
     */
    public ModelBuilderBot appToken(String value) {
        super.put(FLD_APP_TOKEN, value);
        return this;
    }

    /**
     *
     * Gets the client bot id
     *
     * @return the bot id
     */
    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    /**
     *
     * Sets the client bot id
     *
     * @param value
     * the bot id
     *
     * @return
     * self
     */
    public ModelBuilderBot botId(String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    /**
     *
     * Gets the bot owner id
     *
     * @return the bot
     * owner id
     */
    public String ownerId() {
        return super.getString(FLD_OWNER_ID);
    }

    /**
     *
     * Sets the bot owner id and grants it the maximum auth level
     *
     * @param value
     * the bot
     * owner id
     *
     * @return
     * self
     */
    public ModelBuilderBot ownerId(String value) {
        super.put(FLD_OWNER_ID, value);
        // A blank or null owner changes only the owner field and leaves auth untouched.
        if (StringUtils.hasText(value)) {
            // An owner already in the list keeps its current level here. Unlike the loading
            // constructor, this setter does not raise it to the maximum.
            if (!this.authIds().contains(value)) {
                BaseModel item = new BaseModel();
                item.put("user_id", value);
                item.put("level", AUTH_LEVEL_MAX);
                this.auth().add(item);
            }
        }
        return this;
    }

    /**
     *
     * Gets all auth users
     *
     * @return the collection of auth users
     *
     */
    public Collection<BaseModel> auth() {
        super.getList(FLD_AUTH).replaceAll(item -> item instanceof BaseModel ? item : new BaseModel(item));
        Collection<BaseModel> response = super.getList(FLD_AUTH);
        return response;
    }

    /**
     *
     * Gets all IDs from auth collection
     *
     * @return the unique IDs
     *
     */
    public Set<String> authIds() {
        // Duplicate user ids collapse into one entry, so the set can be smaller than the auth
        // list.
        final Set<String> response = new HashSet<>();

        Collection<BaseModel> auth = auth();

        for( BaseModel item : auth ){
            response.add(item.getString("user_id"));
        }

        return response;
    }

    /**
     * Sets the level of one auth user
     * if the current has not auth over this user add a new authorized user
     *
     * @param user_id
     * the user id
     *
     * @param level
     * the level
     *
     * @return the auth just modified
     */
    public Collection<BaseModel> setAuth(String user_id, final int level) {
        // Levels are stored as given, with no upper bound. AUTH_LEVEL_MIN is checked only for
        // users already present. For example, setAuth("u", 0) adds an unknown user at level 0,
        // while the same call on a listed user removes it.
        Collection<BaseModel> auth = auth();
        Set<String> ids = authIds();
        if (!ids.contains(user_id)) {
            BaseModel item = new BaseModel();
            item.put("user_id", user_id);
            item.put("level", level);
            auth.add(item);
        } else {
            // if level less than min level remove this authorized user
            if (level < AUTH_LEVEL_MIN) {
                // Removal stops at the first matching entry, so an id stored twice keeps one
                // entry.
                BaseModel to_remove = null;
                for( BaseModel item : auth ){
                    if(null!=item)
                    if (user_id.equalsIgnoreCase(item.getString("user_id"))) {
                        to_remove = item;
                        break;
                    }
                }
                if(null!=to_remove){
                    auth.remove(to_remove);
                }
            } else {
                // Every matching entry gets the new level, not only the first one.
                for( BaseModel item : auth ){
                    if (user_id.equalsIgnoreCase(item.getString("user_id"))) {
                        item.put("level", level);
                    }
                }
            }
        }
        // Returns the collection obtained from auth(), not a copy made here.
        return auth;
    }

    /**
     *
     * Gets if this bot has the template type
     *
     * @return [true/false]
     */
    public boolean isTemplate() {
        return super.getBoolean(FLD_IS_TEMPLATE);
    }

    /**
     *
     * Sets if this bot has the template type
     *
     * @param value
     * the value [true/false]
     *
     * @return
     * self
     */
    public ModelBuilderBot isTemplate(boolean value) {
        super.put(FLD_IS_TEMPLATE, value);
        return this;
    }

    /**
     *
     * Gets the unique doc id of the template entity
     *
     * @return the doc id
     */
    public String templateId() {
        return super.getString(FLD_TEMPLATE_ID);
    }

    /**
     *
     * Sets the unique doc id of the template entity
     *
     * @param value
     * the doc id
     *
     * @return
     * self
     */
    public ModelBuilderBot templateId(String value) {
        super.put(FLD_TEMPLATE_ID, value);
        return this;
    }

    /**
     *
     * Gets the list ( filesystem id ) of paths in the data file system
     *
     * @return the list
     */
    public BaseChannelArrayProperty uid() {
        // An empty property is stored first so the field exists before it is wrapped. The returned
        // wrapper is rebuilt from the stored map on every call.
        if( !super.has(FLD_UID) ){
            this.uid(new BaseChannelArrayProperty());
        }
        return new BaseChannelArrayProperty(super.getMap(FLD_UID));
    }

    /**
     *
     * Sets the list ( filesystem id ) of paths in the data file system
     *
     * @param value
     * the list
     *
     * @return
     * self
     */
    public ModelBuilderBot uid(BaseChannelArrayProperty value) {
        // Stored in its JSON form, the same shape uid() reads back with getMap.
        super.put(FLD_UID, value.json() );
        return this;
    }

    /**
     *
     * Gets the channel access tokens
     *
     * @return the access tokens
     */
    public BaseChannelArrayProperty tokens() {
        // Same lazy creation as uid(): an empty property is stored first.
        if( !super.has(FLD_TOKENS) ){
            this.tokens(new BaseChannelArrayProperty());
        }
        return new BaseChannelArrayProperty(super.getMap(FLD_TOKENS));
    }

    /**
     *
     * Sets the channel access tokens
     *
     * @param value
     * the tokens
     *
     * @return
     * self
     */
    public ModelBuilderBot tokens(BaseChannelArrayProperty value) {
        super.put(FLD_TOKENS, value.json() );
        return this;
    }

    /**
     *
     * Gets the absolute bot data folder path
     *
     * @return the path
     */
    public String path() {
        return super.getString(FLD_PATH);
    }

    /**
     *
     * Sets the absolute bot data folder path
     *
     * @param value
     * the path
     *
     * @return
     * self
     */
    public ModelBuilderBot path(String value) {
        super.put(FLD_PATH, value);
        return this;
    }

    /**
     *
     * Gets the chars encoding
     *
     * @return the encoding ( default UTF-8 )
     */
    public String encoding(){
        // A missing encoding reads as UTF-8, but that default is not written into the record.
        return super.getString(FLD_ENCODING, "UTF-8");
    }

    /**
     *
     * Sets the chars encoding
     *
     * @param value
     * the encoding
     *
     * @return
     * self
     */
    public ModelBuilderBot encoding(String value){
        super.put(FLD_ENCODING, value);
        return this;
    }

    /**
     *
     * Gets the bot version
     *
     * @return the current version ( default 1.0.0 )
     */
    public String version() {
        // A missing version reads as 1.0.0 and stays unstored until a setter or incBuild writes
        // it.
        return super.getString(FLD_VERSION, "1.0.0");
    }

    /**
     *
     * Sets the bot version
     *
     * @param value
     * the value
     *
     * @return
     * self
     */
    public ModelBuilderBot version(String value) {
        super.put(FLD_VERSION, value);
        return this;
    }

    /**
     *
     * Gets the bot name
     *
     * @return the doc name
     */
    public String name() {
        return super.getString(FLD_NAME);
    }

    /**
     *
     * Sets the bot name
     *
     * @param value
     * the name
     *
     * @return
     * self
     */
    public ModelBuilderBot name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    /**
     *
     * Gets the bot description
     *
     * @return the bot description
     */
    public String description() {
        return super.getString(FLD_DESCRIPTION);
    }

    /**
     *
     * Sets the bot description
     *
     * @param value
     * the description
     *
     * @return
     * self
     */
    public ModelBuilderBot description(String value) {
        this.put(FLD_DESCRIPTION, value);
        return this;
    }

    /**
     *
     * Gets the bot image
     *
     * @return the bot image
     */
    public String image() {
        return super.getString(FLD_IMAGE);
    }

    /**
     *
     * Sets the bot image
     *
     * @param value
     * the image
     *
     * @return
     * self
     */
    public ModelBuilderBot image(String value) {
        this.put(FLD_IMAGE, value);
        return this;
    }

    /**
     *
     * Gets the custom session timeout in this bot
     *
     * @return the timeout
     */
    public int sessionTimeout() {
        return super.getInt(FLD_SESSION_TIMEOUT);
    }

    /**
     *
     * Sets the custom session timeout in this bot
     *
     * @param value
     * the timeout
     *
     * @return
     * self
     */
    public ModelBuilderBot sessionTimeout(int value) {
        super.put(FLD_SESSION_TIMEOUT, value);
        return this;
    }

    /**
     *
     * Gets the plugins used on this bot
     *
     * @return the plugins
     */
    public String[] plugins() {
        // Each call returns a new array, so editing it does not change the stored list. With no
        // field, the result is an empty array.
        if (super.has(FLD_PLUGINS)) {
            Collection<String> plugins = super.getList(FLD_PLUGINS);
            return plugins.toArray(new String[plugins.size()]);
        }
        return new String[]{};
    }

    /**
     * Adds a plugin used in this bot
     *
     * @param name
     * the name
     *
     * @return self
     */
    public ModelBuilderBot addPlugin(final String name) {
        // Unlike plugins() and removePlugin(), this skips the has() check and adds through getList
        // directly. A name already present is ignored, compared with exact equals.
        Collection<String> plugins = super.getList(FLD_PLUGINS);
        if( !plugins.contains(name) ) {
            plugins.add(name);
        }
        return this;
    }

    /**
     * Removes a plugin used in this bot
     *
     * @param name
     * the name
     *
     * @return self
     */
    public ModelBuilderBot removePlugin(final String name) {
        // Removing a name that is absent, or from a bot with no plugins field, changes nothing.
        if (super.has(FLD_PLUGINS)) {
            Collection<String> plugins = super.getList(FLD_PLUGINS);
            plugins.remove(name);
        }
        return this;
    }

    /**
     *
     * Gets the configuration of the bot
     *
     * @return the configuration
     */
    public Configuration configuration() {
        // A missing config is stored as a default Configuration before wrapping, so the first read
        // writes to the record.
        if( !super.has(FLD_CONFIG) ){
            super.put(FLD_CONFIG, new Configuration().json());
        }
        return new Configuration( super.getMap(FLD_CONFIG));
    }

    /**
     *
     * Sets the configuration of the bot
     *
     * @param value
     * the configuration
     *
     * @return self
     */
    public ModelBuilderBot configuration(Configuration value) {
        super.put(FLD_CONFIG, value.json());
        return this;
    }

    /**
     *
     * Extract version tokens and increment the last token ( the build number )
     *
     * @return self
     */
    public ModelBuilderBot incBuild(){
        // Only the third dot-separated token is incremented. For example, 1.2.7 becomes 1.2.8, and
        // an unset version reads as 1.0.0 and becomes 1.0.1.
        String[] tokens = StringUtils.split(this.version(), ".");
        if(tokens.length!=3){ tokens = new String[]{"1","0","0"}; }
        tokens[2] = "" + (ConversionUtils.toInteger(tokens[2])+1);
        // The result is written back, so each call raises the stored build number by one.
        this.version(StringUtils.toString(tokens, "."));
        return this;
    }

    // -------------------------------------------------------------------------
    //  p r i v a t e  ~
    // -------------------------------------------------------------------------

    /**
     * Init the object
     */
    private void init() {
        // Gives a new bot its uid, tokens, image and config fields before its first save.
        this.uid(new BaseChannelArrayProperty());
        this.tokens(new BaseChannelArrayProperty());
        this.plugins();
        // An empty string rather than null, so image() on a new bot returns "".
        this.image("");
        this.configuration(new Configuration());
    }

    // -------------------------------------------------------------------------
    //  I N N E R  /  C L A S S
    // -------------------------------------------------------------------------

    public static class Configuration
            extends JsonItem{

        // fields

        private static final String FLD_WELCOME = "welcome";

        /**
         * These field names are private. Callers go through the typed getters, which create each
         * section on first read.
         */
        private static final String FLD_MENU = "menu";

        private static final String FLD_SUBSCRIPTIONS = "subscriptions";

        private static final String FLD_MAIL = "mail";

        private static final String FLD_KNOWLEDGE_BASE = "knowledge_base";

        // ctors

        public Configuration(){ super(); }

        public Configuration(String json){
            super(json);
        }

        public Configuration(Object json){
            super(json);
        }

        /**
         *
         * Gets the default welcome platform attribute value
         *
         * @return the attribute
         */
        public PlatformAttrValue<String> welcome() {
            // A missing welcome is stored with an empty-string default before it is wrapped.
            if( !super.has(FLD_WELCOME) ){
                this.welcome(new PlatformAttrValue().setDefaultValue(""));
            }
            // The wrapper is built from the stored value on each call.
            return new PlatformAttrValue<>( super.get(FLD_WELCOME));
        }

        /**
         *
         * Sets the default welcome platform attribute value
         *
         * @param value
         * the attribute
         *
         * @return self
         */
        public Configuration welcome(PlatformAttrValue value) {
            super.put(FLD_WELCOME, value.json());
            return this;
        }

        /**
         *
         * Gets the default menu platform attribute value
         *
         * @return the attribute
         */
        public PlatformAttrValue<JSONArray> menu() {
            // A missing menu is stored with an empty JSON array as its default.
            if( !super.has(FLD_MENU) ){
                this.menu(new PlatformAttrValue().setDefaultValue(new JSONArray()));
            }
            return new PlatformAttrValue<>( super.get(FLD_MENU));
        }

        /**
         * Sets the default menu platform attribute value
         *
         * @param value
         * the attribute
         *
         * @return self
         */
        public Configuration menu(PlatformAttrValue<JSONArray> value) {
            super.put(FLD_MENU, value.json());
            return this;
        }

        /**
         *
         * Gets the subscriptions channel configuration
         *
         * @return the subscriptions configuration
         */
        public ConfigurationSubscriptions subscriptions(){
            if( !super.has(FLD_SUBSCRIPTIONS) ){
                // Subscriptions, mail and knowledge are created on first read, so just reading one
                // adds that section to the stored configuration.
                super.put(FLD_SUBSCRIPTIONS, new ConfigurationSubscriptions().json());
            }
            return new ConfigurationSubscriptions(super.getJSONObject(FLD_SUBSCRIPTIONS));
        }

        public Configuration subscriptions(ConfigurationSubscriptions value){
            super.put(FLD_SUBSCRIPTIONS, value.json());
            return this;
        }

        /**
         *
         * Gets the mails configuration
         *
         * @return the mails configuration
         */
        public ConfigurationMail mail(){
            if( !super.has(FLD_MAIL) ){
                super.put(FLD_MAIL, new ConfigurationMail().json());
            }
            return new ConfigurationMail(super.getJSONObject(FLD_MAIL));
        }

        public Configuration mail(ConfigurationMail value){
            super.put(FLD_MAIL, value.json());
            return this;
        }

        /**
         * Gets the knowledge base settings
         *
         * @return the base settings
         */
        public ConfigurationKnowledge knowledge() {
            if (!super.has(FLD_KNOWLEDGE_BASE)) {
                super.put(FLD_KNOWLEDGE_BASE, new ConfigurationKnowledge().json());
            }
            return new ConfigurationKnowledge(super.getJSONObject(FLD_KNOWLEDGE_BASE));
        }

    }

    // -------------------------------------------------------------------------

    public static class ConfigurationSubscriptions
            extends JsonItem{

        // internal fields

        private static final String FLD_TEMPLATE = "template";

        /**
         * Holds a template name and a channels array of subscription channel objects.
         */
        private static final String FLD_CHANNELS = "channels";

        // ctor

        public ConfigurationSubscriptions(){ super(); }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationSubscriptions(Object item){
            super(item);
        }

        public String template(){
            return super.getString(FLD_TEMPLATE);
        }

        public ConfigurationSubscriptions template(String value){
            super.put(FLD_TEMPLATE, value);
            return this;
        }

        /**
         * Stores an empty channels array when none exists. addChannel appends to the array this
         * returns.
         */
        public JSONArray channelsArray(){
            if(!super.has(FLD_CHANNELS)){
                super.put(FLD_CHANNELS, new JSONArray());
            }
            return super.getJSONArray(FLD_CHANNELS);
        }

        public ConfigurationSubscriptions channels(JSONArray value){
            super.put(FLD_CHANNELS, value);
            return this;
        }

        /**
         * Wraps every element in stored order, with no type check. sites() differs here, as it
         * skips elements that are not objects.
         */
        public Collection<ConfigurationSubscriptionsChannel> channels(){
            final List<ConfigurationSubscriptionsChannel> response = new LinkedList<>();

            JSONArray array = this.channelsArray();

            CollectionUtils.forEach(array, (item)->{
                response.add(new ConfigurationSubscriptionsChannel(item));
            });

            return response;
        }

        /**
         * Appends the channel's JSON form. No check is made for an existing tag, so duplicates are
         * kept.
         */
        public ConfigurationSubscriptions addChannel(ConfigurationSubscriptionsChannel channel){
            this.channelsArray().put(channel.json());
            return this;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * The channels that the user can subscribe
     * and the bots can speak with users ( "push" notifications for examples )
     * This are just for display properties
     */
    public static class ConfigurationSubscriptionsChannel
            extends JsonItem{

        // internal fields

        private static final String FLD_TAG = "tag";

        private static final String FLD_IMAGE = "image";

        private static final String FLD_NAME = "name";

        private static final String FLD_DESCRIPTION = "description";

        private static final String FLD_SCHEDULE = "schedule";

        private static final String FLD_INTRO_MESSAGE = "intro_message";

        private static final String FLD_VIEW_ONLINE_BUTTON_TEXT = "view_online_button_text";

        // channel settings

        /** tag used to select this subscription */
        public static final String TAG_GENERIC = "generic";

        // ctor

        public ConfigurationSubscriptionsChannel(){ super(); }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationSubscriptionsChannel(Object item){
            super(item);
        }

        public String tag(){
            return super.getString(FLD_TAG);
        }

        public ConfigurationSubscriptionsChannel tag(String value){
            super.put(FLD_TAG, value);
            return this;
        }

        public String image(){
            return super.getString(FLD_IMAGE);
        }

        public ConfigurationSubscriptionsChannel image(String value){
            super.put(FLD_IMAGE, value);
            return this;
        }

        public String name(){
            return super.getString(FLD_NAME);
        }

        public ConfigurationSubscriptionsChannel name(String value){
            super.put(FLD_NAME, value);
            return this;
        }

        public String description(){
            return super.getString(FLD_DESCRIPTION);
        }

        public ConfigurationSubscriptionsChannel description(String value){
            super.put(FLD_DESCRIPTION, value);
            return this;
        }

        /**
         * A missing schedule is stored as an empty object, so the returned schedule has no unit
         * until one is set.
         */
        public ConfigurationSubscriptionsChannelSchedule schedule(){
            if(!super.has(FLD_SCHEDULE)){
                super.put(FLD_SCHEDULE, new JSONObject());
            }
            return new ConfigurationSubscriptionsChannelSchedule(super.getJSONObject(FLD_SCHEDULE));
        }

        public ConfigurationSubscriptionsChannel schedule(JSONObject value){
            super.put(FLD_SCHEDULE, value);
            return this;
        }

        public String introMessage(){
            return super.getString(FLD_INTRO_MESSAGE);
        }

        public ConfigurationSubscriptionsChannel introMessage(String value){
            super.put(FLD_INTRO_MESSAGE, value);
            return this;
        }

        public String viewOnlineButtonText(){
            return super.getString(FLD_VIEW_ONLINE_BUTTON_TEXT);
        }

        public ConfigurationSubscriptionsChannel viewOnlineButtonText(String value){
            super.put(FLD_VIEW_ONLINE_BUTTON_TEXT, value);
            return this;
        }
    }

    /**
     * Schedule stored as a unit string and a frequency array. Neither is validated here.
     */
    public static class ConfigurationSubscriptionsChannelSchedule
            extends JsonItem{

        // internal fields

        private static final String FLD_UNIT = "unit";
        private static final String FLD_FREQUENCY = "frequency";

        // unit types

        public static final String UNIT_DAY = "day";
        public static final String UNIT_MONTH = "month";
        public static final String UNIT_MONTH_LAST = "last"; // UNIT_MONTH special marker to recognize as last day on month

        // ctor

        public ConfigurationSubscriptionsChannelSchedule(){ super(); }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationSubscriptionsChannelSchedule(Object item){
            super(item);
        }

        public String unit(){
            return super.getString(FLD_UNIT);
        }

        public ConfigurationSubscriptionsChannelSchedule unit(String value){
            super.put(FLD_UNIT, value);
            return this;
        }

        /**
         * Stores an empty frequency array on first read.
         */
        public JSONArray frequency(){
            if(!super.has(FLD_FREQUENCY)){
                super.put(FLD_FREQUENCY, new JSONArray());
            }
            return super.getJSONArray(FLD_FREQUENCY);
        }

        public ConfigurationSubscriptionsChannelSchedule frequency(JSONArray value){
            super.put(FLD_FREQUENCY, value);
            return this;
        }
    }

    // -------------------------------------------------------------------------

    public static class ConfigurationMail
        extends JsonItem{

        // internal fields

        private static final String FLD_ADDRESSES = "addresses";

        private static final String FLD_SEND = "send";

        private static final String FLD_SEND_HOST = "send.host";

        private static final String FLD_SEND_PORT = "send.port";

        private static final String FLD_SEND_USERNAME = "send.username";

        private static final String FLD_SEND_PASSWORD = "send.password";

        private static final String FLD_SEND_TLS = "send.tls";

        private static final String FLD_SEND_SSL = "send.ssl";

        // ctor

        public ConfigurationMail(){ super(); }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationMail(Object item){
            super(item);
        }

        /**
         * Stores an empty addresses object on first read. Keys are names chosen by the caller.
         */
        public JSONObject addresses(){
            if(!super.has(FLD_ADDRESSES)){
                super.put(FLD_ADDRESSES, new JSONObject());
            }
            return super.getJSONObject(FLD_ADDRESSES);
        }

        public ConfigurationMail addresses(JSONObject value){
            super.put(FLD_ADDRESSES, value);
            return this;
        }

        /**
         * A missing key returns an empty string rather than null. Calling this also creates the
         * addresses field when it is absent.
         */
        public String address(String key){
            if( this.addresses().has(key) ){
                return this.addresses().getString(key);
            }
            return "";
        }

        /**
         * A key that already exists has its value replaced.
         */
        public ConfigurationMail addAddress(String key, String value){
            this.addresses().put(key, value);
            return this;
        }

        /**
         * Stores an empty send object on first read.
         */
        public JSONObject send(){
            if(!super.has(FLD_SEND)){
                super.put(FLD_SEND, new JSONObject());
            }
            return super.getJSONObject(FLD_SEND);
        }

        public ConfigurationMail send(JSONObject value){
            super.put(FLD_SEND, value);
            return this;
        }

        public String host(){
            return super.getString(FLD_SEND_HOST);
        }
        public ConfigurationMail host(String value){
            super.put(FLD_SEND_HOST, value);
            return this;
        }

        public int port(){
            return super.getInt(FLD_SEND_PORT);
        }

        public ConfigurationMail port(int value){
            super.put(FLD_SEND_PORT, value);
            return this;
        }

        public String username(){
            return super.getString(FLD_SEND_USERNAME);
        }

        public ConfigurationMail username(String value){
            super.put(FLD_SEND_USERNAME, value);
            return this;
        }

        public String password(){
            return super.getString(FLD_SEND_PASSWORD);
        }

        public ConfigurationMail password(String value){
            super.put(FLD_SEND_PASSWORD, value);
            return this;
        }

        public boolean tls(){
            return super.getBoolean(FLD_SEND_TLS);
        }

        public ConfigurationMail tls(boolean value){
            super.put(FLD_SEND_TLS, value);
            return this;
        }

        public boolean ssl(){
            return super.getBoolean(FLD_SEND_SSL);
        }

        public ConfigurationMail ssl(boolean value){
            super.put(FLD_SEND_SSL, value);
            return this;
        }
    }

    // -------------------------------------------------------------------------

    public static class ConfigurationKnowledge
            extends JsonItem {

        // internal fields
        private final String FLD_SITES = "sites";

        // ctor

        public ConfigurationKnowledge() {
            super();
        }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationKnowledge(Object item) {
            super(item);
        }

        /**
         * Gets the array with the knowledge base sites
         *
         * @return the array
         */
        public JSONArray sitesArray() {
            // Stores an empty sites array on first read.
            if (!super.has(FLD_SITES)) {
                this.sites(new JSONArray());
            }
            return super.getJSONArray(FLD_SITES);
        }

        /**
         * Sets the array of knowledge base sites
         *
         * @param value
         * the array
         *
         * @return self
         */
        public ConfigurationKnowledge sites(JSONArray value) {
            super.put(FLD_SITES, value);
            return this;
        }

        @SuppressWarnings("all")
        public List<ConfigurationKnowledgeSite> sites() {
            final List<ConfigurationKnowledgeSite> response = new ArrayList<>();
            JSONArray array = this.sitesArray();
            // Only JSON objects become sites. Any other element is skipped, so the list can be
            // shorter than the array.
            CollectionUtils.forEach(array, (Object item) -> {
                if( item instanceof JSONObject){
                    response.add(new ConfigurationKnowledgeSite(item));
                }
            });
            return response;
        }
    }

    // -------------------------------------------------------------------------

    public static class ConfigurationKnowledgeSite
            extends WebIndexerSettings {

        // internal fields
        private final String FLD_LANG = "lang";

        // ctor

        public ConfigurationKnowledgeSite() {
            super();
        }

        /**
         * Ctor with object arg
         *
         * @param item
         * the object to decode
         */
        public ConfigurationKnowledgeSite(Object item) {
            super(item);
        }

        /**
         *
         * Gets the language
         *
         * @return the lang
         */
        public String lang() {
            return super.getString(FLD_LANG);
        }

    }

}
