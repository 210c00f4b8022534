/*
 * Persists two on/off switches and a list of keyword or regex rules in one private preferences
 * file, with the rules held as a single JSON array string. load reads all three values and returns
 * an immutable Snapshot. When the stored values equal those the cached Snapshot was built from,
 * load returns that Snapshot, so patterns are recompiled only after the stored data changes. save
 * writes all three values in one synchronous commit and clears the cache so the next load
 * rebuilds. Both methods synchronize on the class, and preferences() needs a context from init or
 * from Host.currentApplication.
 */
package com.cyretix.bili.ads.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyretix.bili.ads.core.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores follow-list blocking rules in a configuration-scoped local preference namespace. */
public final class FollowingFilterConfig {
  /**
   * The rules string and both switches are stored under this one preferences file name.
   */
  public static final String PREFS_NAME = "exampleuser_following_filter";

  private static final String RULES_KEY = "rules_json";
  private static final String RECOMMEND_KEY = "block_up_recommend";
  private static final String FORWARD_LOTTERY_KEY = "block_forward_lottery";

  /**
   * Set by init, or lazily by preferences() from the host application; volatile so a value set on
   * one thread is seen by the others.
   */
  private static volatile Context appContext;
  /**
   * Last Snapshot built by load; save sets it to null so the following load parses the stored data
   * again.
   */
  private static volatile Snapshot cached;

  /**
   * One match rule; a regex rule compiles its pattern in the constructor, so an invalid pattern
   * throws PatternSyntaxException there and the settings dialog reports it.
   */
  public static final class Rule {
    public final String text;
    public final boolean regex;
    public final Pattern compiled;

    public Rule(String text, boolean regex) {
      // Blank or whitespace-only text is rejected, but accepted text is kept untrimmed, so
      // surrounding spaces stay part of a keyword.
      if (text == null || text.trim().isEmpty()) {
        throw new IllegalArgumentException("规则不能为空");
      }
      this.text = text;
      this.regex = regex;
      this.compiled = regex ? Pattern.compile(text) : null;
    }

    public boolean matches(String value) {
      // Regex rules use find, so the pattern may match anywhere in the value; keyword rules are a
      // case-sensitive contains, so "抽奖" matches "转发抽奖".
      return regex ? compiled.matcher(value).find() : value.contains(text);
    }
  }

  public static final class Snapshot {
    public final boolean blockUpRecommend;
    public final boolean blockForwardLottery;
    public final List<Rule> rules;
    /**
     * Raw JSON the rules were parsed from; load compares it with the stored string to decide
     * whether this Snapshot is still current.
     */
    private final String encoded;

    private Snapshot(boolean blockUpRecommend, boolean blockForwardLottery, List<Rule> rules, String encoded) {
      this.blockUpRecommend = blockUpRecommend;
      this.blockForwardLottery = blockForwardLottery;
      // Copied and wrapped, so callers can't change the Snapshot and later edits to the passed
      // list don't reach it.
      this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
      this.encoded = encoded;
    }
  }

  public static void init(Context context) {
    if (context == null) return;
    // Prefers the application context so no Activity is held, falling back to the given context
    // when none is returned.
    Context application = context.getApplicationContext();
    appContext = application != null ? application : context;
  }

  private static SharedPreferences preferences() {
    Context context = appContext;
    if (context == null) {
      // Falls back to the host's current application when init was not called. If neither is
      // available the IllegalStateException escapes load, while save catches it and returns false.
      context = Host.currentApplication();
      if (context != null) init(context);
    }
    if (context == null) throw new IllegalStateException("Application context is not available yet");
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static synchronized Snapshot load() {
    SharedPreferences prefs = preferences();
    // A missing rules entry defaults to an empty JSON array, which yields no rules.
    String encoded = prefs.getString(RULES_KEY, "[]");
    boolean blockUpRecommend = prefs.getBoolean(RECOMMEND_KEY, false);
    boolean blockForwardLottery = prefs.getBoolean(FORWARD_LOTTERY_KEY, false);
    Snapshot existing = cached;
    if (existing != null
        && existing.blockUpRecommend == blockUpRecommend
        && existing.blockForwardLottery == blockForwardLottery
        && existing.encoded.equals(encoded)) {
      return existing;
    }
    ArrayList<Rule> rules = new ArrayList<>();
    try {
      // A malformed array leaves the list empty but is still cached with its string, so the same
      // bad data isn't re-parsed on each load. Within a valid array, each bad entry (missing text,
      // blank text, invalid regex) is skipped on its own.
      JSONArray array = new JSONArray(encoded);
      for (int i = 0; i < array.length(); i++) {
        try {
          JSONObject item = array.getJSONObject(i);
          rules.add(new Rule(item.getString("text"), item.optBoolean("regex", false)));
        } catch (Exception error) {
          Log.e("FollowingList", "Ignoring invalid stored rule at index " + i, error);
        }
      }
    } catch (Exception error) {
      Log.e("FollowingList", "Unable to read stored rules", error);
    }
    cached = new Snapshot(blockUpRecommend, blockForwardLottery, rules, encoded);
    return cached;
  }

  public static synchronized boolean save(boolean blockUpRecommend, List<Rule> rules) {
    // Reads the stored forward-lottery switch through load so this overload leaves it unchanged.
    return save(blockUpRecommend, load().blockForwardLottery, rules);
  }

  public static synchronized boolean save(
      boolean blockUpRecommend, boolean blockForwardLottery, List<Rule> rules) {
    try {
      JSONArray array = new JSONArray();
      for (Rule rule : rules) {
        JSONObject item = new JSONObject();
        item.put("text", rule.text);
        item.put("regex", rule.regex);
        array.put(item);
      }
      String encoded = array.toString();
      // commit writes synchronously and returns whether it succeeded, which callers turn into a
      // failure toast.
      boolean committed = preferences().edit()
          .putString(RULES_KEY, encoded)
          .putBoolean(RECOMMEND_KEY, blockUpRecommend)
          .putBoolean(FORWARD_LOTTERY_KEY, blockForwardLottery)
          .commit();
      // Cleared even when the commit fails, so the next load reflects whatever is actually stored.
      cached = null;
      if (!committed) Log.e("FollowingList", "Configuration disk write failed");
      return committed;
    } catch (Exception error) {
      Log.e("FollowingList", "Configuration save failed", error);
      return false;
    }
  }

  private FollowingFilterConfig() {}
}
