/*
 * Resolves UI text and field names for the current thread's locale from ResourceBundles loaded
 * when the class initializes. readResourceMessages reads languages.conf, from CONF first and from
 * CASES_HOME/cfg as the fallback, and fills two locale-keyed tables, one for Messages and one for
 * Fields, adding US English when the file does not list enUS. Each thread carries its own Locale
 * in an inheritable thread-local. That Locale comes from setLocale or defaults from
 * langsettings.conf through getDefaultLocale, and every lookup method indexes the tables with it.
 * Locale codes are compact strings such as "en" or "enUS" that getLocale turns into Locale
 * objects.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LocalizedMessage 
{
	
    /**
     * Child threads start with the parent's locale; a thread with no inherited or set value gets
     * getDefaultLocale() on first access, so the config file is consulted at that moment.
     */
    private static InheritableThreadLocal<Locale> m_locale = new InheritableThreadLocal<Locale>() {
        @Override
        protected Locale initialValue() {
            return LocalizedMessage.getDefaultLocale();
        }
    };
	
    /**
     * Locale-keyed bundles, replaced wholesale by readResourceMessages. The lookups need the
     * thread's locale to be a key here, otherwise get returns null and no string can be read.
     */
    static Hashtable<Locale, ResourceBundle> RESOURCE_MESSAGES = null;
    static Hashtable<Locale, ResourceBundle> FIELD_MESSAGES = null;

    /**
     * The last ChoiceFormats built by the plural getters, overwritten on each call for whatever
     * locale the calling thread had.
     */
    static ChoiceFormat STUDY_PLURAL_CHOICE = null;
    static ChoiceFormat USER_PLURAL_CHOICE = null;

    private static Locale DEFAULT_LOCALE = null;

    public static Locale ENGLISH_LOCALE = new Locale("en", "US");

    /**
     * Modification time of CONF/langsettings.conf when the default locale was last reread; 0 until
     * then.
     */
    private static long m_defaultLastModified = 0;

    static {
        // getBundle throws MissingResourceException when a bundle cannot be found. It is caught
        // here, which leaves the tables filled only up to that point and DEFAULT_LOCALE null, so
        // getDefaultLocale reads the config on its first call.
        try {
            readResourceMessages();
            DEFAULT_LOCALE = getDefaultLocale();
        } catch (MissingResourceException mre) {
        }
    }

    /**
     * A cached default is reused while CONF/langsettings.conf is absent or unchanged; a new
     * modification time, or no cached value yet, triggers a reread. Example: a default property of
     * deDE yields de_DE, and with no such property the fallback "enUS" gives en_US. A code that
     * getLocale rejects makes this return null.
     */
    public static Locale getDefaultLocale() {
        String confPath = IMEnvBase.getEnv("CONF") + "/langsettings.conf";

        if (DEFAULT_LOCALE != null) {
            File f = new File(confPath);
            if (!f.exists()) {
                return DEFAULT_LOCALE;
            }

            if (f.lastModified() == m_defaultLastModified) {
                return DEFAULT_LOCALE;
            }

            // The timestamp is recorded before the reread, so the next call that sees the same
            // file time returns the cache.
            m_defaultLastModified = f.lastModified();
        } 

        String name = IMEnvBase.getEnv("CASES_HOME") + "/cfg/langsettings.conf";
        DualPropsConfigReader reader = new DualPropsConfigReader(confPath, name);

        Properties props = reader.getProperties();

        DEFAULT_LOCALE = getLocale(props.getProperty("default", "enUS"));

        return DEFAULT_LOCALE;
    }

    /**
     * Joins "_" + language + "_" + country from the thread's locale, so en_US gives "_en_US"; a
     * null thread locale gives an empty string.
     */
    public static String getActualLocaleAsNamePostfix(){
        String postfix = "";
        Locale loc = null;
        String str;
        loc = m_locale.get();
        if (loc == null){
            return "";
        }
        str = loc.getLanguage();
        if (str != null){
            postfix = postfix + "_" + str;
        }
        str = loc.getCountry();
        if (str != null){
            postfix = postfix + "_"+ str;
        }
        Helper.DEBUG("language postfix:" + postfix);
        return postfix;
    }

    /**
     * Takes a trailing locale suffix off a name. "help_en_US" returns "_en_US" because its last
     * underscore is three from the end and the one before is six from the end. "help_US" returns
     * "_US". A name whose last underscore is elsewhere, or that has none, returns null.
     */
    public static String getLocalePostfix(String locName){
        if (locName==null){
            return null;
        }
        int pos = locName.lastIndexOf('_');
        if (pos != -1){
            if (pos == locName.length() - 3){
                // Indexes in the shortened prefix equal those in the full name, so comparing with
                // length - 6 is valid.
                pos = locName.substring(0, locName.length() - 3).lastIndexOf('_');
                if (pos != -1){
                    if (pos == locName.length() - 6){
                        return locName.substring(locName.length() - 6);
                    }
                }
                return locName.substring(locName.length() - 3);
            }
        }
        return null;
    }

    /**
     * Synchronized so two reloads do not interleave. Each call starts new tables, so a locale
     * dropped from the file disappears from the lookups.
     */
    synchronized static void readResourceMessages() {

        RESOURCE_MESSAGES = new Hashtable<>();
        FIELD_MESSAGES = new Hashtable<>();

        String path = IMEnvBase.getEnv("CONF") + "/languages.conf";
        String cfgPath = IMEnvBase.getEnv("CASES_HOME")  +  "/cfg/languages.conf";
        ResourceBundle rb = null;
        String langSettings =  null;
        boolean englishFound = false;

        // The CONF copy wins; the CASES_HOME copy is read only when the first read returns null.
        langSettings = Helper.readTextFile(path);
        if (langSettings == null) {
            langSettings = Helper.readTextFile(cfgPath);
        }
        if (langSettings != null) {
            Helper.DEBUG("languages exists" );

            StringTokenizer st = new StringTokenizer(langSettings,"\n");
            while(st.hasMoreTokens()){
                String line = st.nextToken().trim(), key = null;
                // A line needs a comma, and the part before it is the locale code: "enUS,English"
                // loads both bundles for en_US. Blank, commented and comma-less lines are skipped,
                // as are codes that getLocale rejects.
                if (line.length() > 0 && !line.startsWith("#"))
                {
                    int i = line.indexOf(',');
                    if (i != -1)
                    {
                        key = line.substring(0, i).trim();
                        // Seeing enUS lets the English block below be skipped, since
                        // getLocale("enUS") equals ENGLISH_LOCALE as a map key.
                        if ("enUS".equals(key)) {
                            englishFound = true;
                        }

                        Locale locale = getLocale(key);
                        if (locale != null){

                            rb = ResourceBundle.getBundle (
                                    "mellevex.resources.Messages",
                                    locale, new UTF8Control());

                            if (rb != null) {
                                RESOURCE_MESSAGES.put(locale, rb);
                                Helper.DEBUG("message bundle created for locale:" + key);
                            }
                            rb = ResourceBundle.getBundle (
                                    "mellevex.resources.Fields",
                                    locale, new UTF8Control());
                            if (rb != null) {
                                FIELD_MESSAGES.put(locale, rb);
                                Helper.DEBUG("field bundle created for locale:" + key);
                            }
                        }
                    }
                }
            }
        }

        // Ensures an en_US entry, which getEnglishMessage and getEnglishCompoundMessage rely on.
        if (!englishFound) {
            Locale locale = ENGLISH_LOCALE;

            rb = ResourceBundle.getBundle (
                    "mellevex.resources.Messages",
                    locale, new UTF8Control());

            if (rb != null) {
                RESOURCE_MESSAGES.put(locale, rb);
                Helper.DEBUG("message bundle created for english locale");
            }
            rb = ResourceBundle.getBundle (
                    "mellevex.resources.Fields",
                    locale, new UTF8Control());
            if (rb != null) {
                FIELD_MESSAGES.put(locale, rb);
                Helper.DEBUG("field bundle created for english locale:");
            }
        }

    }


    /**
     * Returns options in file order, led by a system-default option when asked. Each line is split
     * on commas: the first token is the code, the second is the display name, and later tokens are
     * ignored. A line with fewer than two tokens is left out, and codes are not checked through
     * getLocale here.
     */
    public static List<UserPreferences.Option> parseAvailableLanguages(boolean addSystemDefault) {
        List<UserPreferences.Option> result = new ArrayList<UserPreferences.Option>();
        if (addSystemDefault) {
            result.add(new UserPreferences.Option("system", "PREFERENCES_SETTINGS_SYSTEM_DEFAULT"));
        } 

        String path = IMEnvBase.getEnv("CONF") + "/languages.conf";
        String cfgPath = IMEnvBase.getEnv("CASES_HOME")  +  "/cfg/languages.conf";
        String langSettings =  null;
        langSettings = Helper.readTextFile(path);
        if (langSettings == null) {
            langSettings = Helper.readTextFile(cfgPath);
        }

        if (langSettings != null) {
            Helper.DEBUG("languages exists");

            StringTokenizer st = new StringTokenizer(langSettings,"\n");
            while(st.hasMoreTokens()){
                String line = st.nextToken().trim();
                //language token format is <language_code>,<language_display_name>
                if (line.length() > 0 && !line.startsWith("#"))
                {
                    StringTokenizer substrings = new StringTokenizer(line, ",");
                    String key = null;
                    String value = null;
                    int index = 0;
                    while (substrings.hasMoreTokens()) {
                        String substring = substrings.nextToken().trim();
                        switch (index) {
                        case 0: key = substring; break;
                        case 1: value = substring; break;
                        }
                        index++;
                    }

                    Helper.DEBUG("languages key:" + key + " display:" + value);

                    if (key != null && value != null) {
                        result.add(new UserPreferences.Option(key, value, true));
                    }
                }
            }

        }
        return result;
    }

    /**
     * An unrecognized code stores null, after which getActualLocaleAsNamePostfix returns "" and
     * the bundle lookups find no bundle.
     */
    public static void setLocale(String locale){
        m_locale.set(getLocale(locale));
    }

    public static void setLocale(Locale locale){
        m_locale.set(locale);
    }

    /**
     * Two letters give a language-only locale ("de"), and four give language plus country ("deAT"
     * becomes de_AT). Any other length, or null, is logged and returns null.
     */
    public static Locale getLocale(String locale){
        Locale loc = null;
        if (locale != null && locale.length() == 2){
            loc = new Locale(locale);
        }else if (locale != null && locale.length() == 4){
            String strlang = locale.substring(0,2);
            String strcountry = locale.substring(2,4);
            loc = new Locale(strlang, strcountry);
        }else{
            Helper.ERRORLOG("Bad locale string:" + locale);
            loc = null;
        }
        return loc;
    }

    /**
     * With limits 1 and 2, counts below 2, including 0, pick termSTUDY, and counts of 2 or more
     * pick termSTUDIES.
     */
    public static ChoiceFormat getStudyPluralChoice(){
        ResourceBundle rb = RESOURCE_MESSAGES.get(m_locale.get());
        ChoiceFormat choice = new ChoiceFormat(new double[]{1,2},
                                               new String[]{rb.getString("termSTUDY"),rb.getString("termSTUDIES")});
	
        STUDY_PLURAL_CHOICE = choice;
        return choice;
    }

    /**
     * Uses the same limits as the study choice, with termUSER and termUSERS.
     */
    public static ChoiceFormat getUserPluralChoice(){
        ResourceBundle rb = RESOURCE_MESSAGES.get(m_locale.get());

        ChoiceFormat choice = new ChoiceFormat(new double[]{1,2},
                                              new String[]{rb.getString("termUSER"),rb.getString("termUSERS")});
	
        USER_PLURAL_CHOICE = choice;
        return choice;
    }

    /**
     * Always reads the en_US bundle, whatever locale the thread has.
     */
    public static String getEnglishMessage(String keyName) {
        ResourceBundle rb = RESOURCE_MESSAGES.get(ENGLISH_LOCALE);
        return rb.getString(keyName);
    }

    public static String getSimpleMessage(String keyName){
        ResourceBundle rb = RESOURCE_MESSAGES.get(m_locale.get());
        return rb.getString(keyName);
    }

    /**
     * When capitalize is true, only the first character is upper-cased and the rest stays as
     * stored.
     */
    public static String getSimpleMessage(String keyName, boolean capitalize) {
        ResourceBundle rb = RESOURCE_MESSAGES.get(m_locale.get());
        String message = rb.getString(keyName);
        if (message == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(message.length() + 2);
        sb.append(message);
        if (capitalize) {
            char capitalizedFirstChar = Character.toUpperCase(sb.charAt(0));
            sb.setCharAt(0, capitalizedFirstChar);
        }
        return sb.toString();
    }

    public static String getLocalFieldName(String keyName){
        return FIELD_MESSAGES.get(m_locale.get()).getString(keyName);
    }

    public static StringBuilder appendSimpleMessage(StringBuilder sBuf, String keyName){
        return sBuf.append(RESOURCE_MESSAGES.get(m_locale.get()).getString(keyName));
    }

    /**
     * The bundle string is the MessageFormat pattern, and the formats apply in the order their
     * elements appear in it, with a null entry keeping the default. The first character is
     * upper-cased only when the trimmed pattern starts with an argument: "{0} was saved" with
     * "report" gives "Report was saved".
     */
    public static String getCompoundMessage(String keyName, Format[] formats, Object args, boolean capitalizeInitialMessage) {
        String compoundMessage = RESOURCE_MESSAGES.get(m_locale.get()).getString(keyName);
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(compoundMessage);
        mf.setFormats(formats);
        StringBuffer sb = new StringBuffer(compoundMessage.length() * 2);
        mf.format(args, sb, null);
        if (capitalizeInitialMessage && compoundMessage.trim().startsWith("{")) {
            char capitalizedFirstChar = Character.toUpperCase(sb.charAt(0));
            sb.setCharAt(0, capitalizedFirstChar);
        }
        return sb.toString();
    }

    /**
     * Works like getCompoundMessage but always takes the en_US pattern.
     */
    public static String getEnglishCompoundMessage(String keyName, Format[] formats, Object args, boolean capitalizeInitialMessage) {
        String compoundMessage = RESOURCE_MESSAGES.get(ENGLISH_LOCALE).getString(keyName);
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(compoundMessage);
        mf.setFormats(formats);
        StringBuffer sb = new StringBuffer(compoundMessage.length() * 2);
        mf.format(args, sb, null);
        if (capitalizeInitialMessage && compoundMessage.trim().startsWith("{")) {
            char capitalizedFirstChar = Character.toUpperCase(sb.charAt(0));
            sb.setCharAt(0, capitalizedFirstChar);
        }
        return sb.toString();
    }

    /**
     * Folds the items through three patterns in iteration order: [a, b, c] becomes
     * LAST(MIDDLE(START(a), b), c), two items give LAST(START(a), b), one item gives START(a)
     * alone, and an empty collection gives "".
     */
    public static String getListAsLocalizedString(Collection<String> list) {
        if (list.isEmpty()) {
            return "";
        }
        Iterator<String> iter = list.iterator();
        String res = getCompoundMessage("ITEMLIST_START", new Format[] {null}, new Object[] {iter.next()}, false);
        while (iter.hasNext()) {
            String item = iter.next();
            if (iter.hasNext()) { // current processing is not yet in the last item
                res = getCompoundMessage("ITEMLIST_MIDDLE", new Format[] {null,null}, new Object[] {res,item}, false);
            } else { // current processing is in the last item
                res = getCompoundMessage("ITEMLIST_LAST", new Format[] {null,null}, new Object[] {res,item}, false);
            }
        }
        return res;
    }

}
