package com.bradania.android.sdk.config;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.CountryResolver;
import com.bradania.android.sdk.util.SettingsStore;

import java.util.HashSet;
import java.util.List;

/**
 * Provides methods to check whether the current location is in a country where GDPR rules apply,
 * based on the resolved country code.
 */
public final class GdprChecker {

    /**
     * The country answer shared by isGdprAt and isGdprForCountry; once set, later lookups in
     * isGdprAt are skipped until the process restarts.
     */
    private static Boolean cachedResult = null;

    private static HashSet<String> gdprCountryCodes = new HashSet<>();

    static {
        gdprCountryCodes.add("KR");
        gdprCountryCodes.add("JP");
        gdprCountryCodes.add("BR");
        // EU countries
        gdprCountryCodes.add("AT"); //AT
        gdprCountryCodes.add("BE"); //BE
        gdprCountryCodes.add("BG"); //BG
        gdprCountryCodes.add("HR"); //HR
        gdprCountryCodes.add("CY"); //CY
        gdprCountryCodes.add("CZ"); //CZ
        gdprCountryCodes.add("DK"); //DK
        gdprCountryCodes.add("EE"); //EE
        gdprCountryCodes.add("FI"); //FI
        gdprCountryCodes.add("FR"); //FR
        gdprCountryCodes.add("DE"); //DE
        gdprCountryCodes.add("GR"); //GR
        gdprCountryCodes.add("HU"); //HU
        gdprCountryCodes.add("IE"); //IE
        gdprCountryCodes.add("IT"); //IT
        gdprCountryCodes.add("LV"); //LV
        gdprCountryCodes.add("LT"); //LT
        gdprCountryCodes.add("LU"); //LU
        gdprCountryCodes.add("MT"); //MT
        gdprCountryCodes.add("NL"); //NL
        gdprCountryCodes.add("PL"); //PL
        gdprCountryCodes.add("PT"); //PT
        gdprCountryCodes.add("RO"); //RO
        gdprCountryCodes.add("SK"); //SK
        gdprCountryCodes.add("SI"); //SI
        gdprCountryCodes.add("ES"); //ES
        gdprCountryCodes.add("SE"); //SE
        gdprCountryCodes.add("GB"); //GB

        // EEA countries
        gdprCountryCodes.add("IS"); //IS
        gdprCountryCodes.add("NO"); //NO

        // OTHERS
        gdprCountryCodes.add("GP"); //GP Guadeloupe
        gdprCountryCodes.add("GF"); //GF French Guiana
        gdprCountryCodes.add("MQ"); //MQ Martinique
        gdprCountryCodes.add("YT"); //YT Mayotte
        gdprCountryCodes.add("RE"); //RE Réunion Island (Réunion)
        gdprCountryCodes.add("MF"); //MF Saint Martin
        gdprCountryCodes.add("LI"); //LI Liechtenstein
    }

    /**
     * Stores the given GDPR consent flag in the SDK settings.
     */
    public static void setGdprConsent(Context context, boolean gdprConsent) {

        if (context == null) {
            return;
        }

        SettingsStore.getInstance(context.getApplicationContext()).setGdprConsent(gdprConsent);
    }

    /**
     * Checks if the current location is in a country where GDPR rules apply.
     *
     * @return true if GDPR rules are applied, otherwise false
     */
    public static boolean isGdpr(Context context) {
        return isGdprAt(context, null);
    }

    /**
     * Checks if location is in a country where GDPR rules apply.
     *
     * @return true if GDPR rules are applied, otherwise false
     */
    public static boolean isGdprAt(Context context, Location location) {

        Context ctx = context.getApplicationContext();

        String currentAppName = ctx.getPackageName();

        // These package names always return false before any config or cache is consulted, and
        // leave the cache untouched.
        if (ctx.getPackageName().contentEquals("uk.co.broadbandspeedchecker") ||
                ctx.getPackageName().contentEquals("medux.demo")) {
            return false;
        }

        // Apps listed by the config get false, without touching the cache.
        List<String> disabledGDPRApps = SettingsStore.getInstance(ctx).getConfig().disabledGDPRApps;
        if (disabledGDPRApps != null && !disabledGDPRApps.isEmpty()) {
            for (String app : disabledGDPRApps) {
                if (currentAppName.contentEquals(app)) {
                    return false;
                }
            }
        }

        // With GDPR disabled in settings the answer is false, without touching the cache, so
        // re-enabling it applies the country again.
        if (!SettingsStore.getInstance(ctx).isGdprEnabled()) {
            EDebug.l("** isGDPR -> false");
            return false;
        }

        if (cachedResult != null) {
            EDebug.l("** isGDPR -> " + cachedResult);
            return cachedResult;
        }

        try {
            String countryCode = CountryResolver.getCountryCode(ctx, location);

            // Codes are matched upper-cased, so "de" and "DE" both hit the set.
            if (countryCode != null && !countryCode.isEmpty()) {
                cachedResult = gdprCountryCodes.contains(countryCode.toUpperCase());
                EDebug.l("** isGDPR -> " + cachedResult);
                return cachedResult;
            }

            // if country was not resolved, assume GDPR applies
            return true;

        } catch (Exception e) {
            EDebug.l(e);
        }

        // A failure in lookup counts as unresolved, so GDPR applies.
        return true;
    }

    /**
     * Checks if country code belongs to a country where GDPR rules apply.
     *
     * @return true if GDPR rules are applied, otherwise false
     */
    public static boolean isGdprForCountry(Context context, String countryCode) {

        Context ctx = context.getApplicationContext();

        String currentAppName = ctx.getPackageName();

        if (currentAppName.contentEquals("uk.co.broadbandspeedchecker") ||
                ctx.getPackageName().contentEquals("medux.demo")) {
            return false;
        }

        List<String> disabledGDPRApps = SettingsStore.getInstance(ctx).getConfig().disabledGDPRApps;
        if (disabledGDPRApps != null && !disabledGDPRApps.isEmpty()) {
            for (String app : disabledGDPRApps) {
                if (currentAppName.contentEquals(app)) {
                    return false;
                }
            }
        }

        if (!SettingsStore.getInstance(ctx).isGdprEnabled()) {
            EDebug.l("** isGDPR -> false");
            return false;
        }

        // The given country is always checked; its result is cached for isGdprAt's later calls. An
        // unresolved country counts as GDPR, as in isGdprAt.
        if (countryCode == null) return true;
        cachedResult = gdprCountryCodes.contains(countryCode.toUpperCase());
        EDebug.l("** isGDPR -> " + cachedResult);
        return cachedResult;
    }
}
