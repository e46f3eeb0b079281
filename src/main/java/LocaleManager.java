/*
 * Holds one application-wide locale in a static field, starting as the JVM default, and builds
 * number formats for it. A new locale is kept only when its language is one of
 * Locale.getISOLanguages(); otherwise the JVM default comes back.
 */
import java.text.NumberFormat;
import java.util.Locale;

public final class LocaleManager {
    
    static Locale currentLocale = Locale.getDefault();
    
    
    
    public static NumberFormat createNumberFormat() {
        return NumberFormat.getNumberInstance(currentLocale);
    }
        
    public static Locale getCurrentLocale() {
        return currentLocale;
    }
    
    /**
     * l must not be null, since its language is read at once.
     */
    public static void setCurrentLocale(Locale l) {
        currentLocale = l;
        boolean isFound = false;
        String langCode = currentLocale.getLanguage();
        String[] isocodes = Locale.getISOLanguages();
        if (langCode != null) {
            for (int i = 0; i < isocodes.length; i++)
            {
                if (langCode.equals(isocodes[i])) {
                    isFound =true;
                }
            }
        }
        if (!isFound) {
            currentLocale = Locale.getDefault();
        }
        currentLocale.getLanguage();
    }
}
