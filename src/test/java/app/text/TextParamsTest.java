/*
 * Checks that TextParams, which wraps PrecomputedText.Params, counts two settings as equal only
 * when every measurement field matches. Text direction affects equality but not isSameMeasurement.
 * params builds a base paint and lets each test change one setting, so every comparison differs
 * from the base in exactly one place. Robolectric lets the framework text classes be built on the
 * JVM.
 */
package app.text;

import static android.text.Layout.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.os.LocaleList;
import android.text.*;
import app.text.PrecomputedTextHolder.TextParams;
import java.util.Locale;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextParamsTest {
  static TextParams params(Consumer<TextPaint> change, int breakStrategy, int hyphenation,
      TextDirectionHeuristic direction) {
    TextPaint paint = new TextPaint();
    paint.setTextSize(20);
    // A fixed locale keeps the base independent of the default locale of the machine running the
    // tests.
    paint.setTextLocales(new LocaleList(Locale.US));
    // The change runs after the defaults are set, so it overrides them.
    change.accept(paint);
    return new TextParams(new PrecomputedText.Params.Builder(paint).setBreakStrategy(breakStrategy)
      .setHyphenationFrequency(hyphenation).setTextDirection(direction).build());
  }

  static TextParams params(Consumer<TextPaint> change) {
    return params(change, BREAK_STRATEGY_SIMPLE, HYPHENATION_FREQUENCY_NONE, TextDirectionHeuristics.LTR);
  }

  static void assertDiffers(TextParams a, TextParams b) {
    // A difference must show in equals in both directions and in isSameMeasurement, so a one-sided
    // or equality-only check fails.
    assertFalse(a.equals(b) || b.equals(a) || a.isSameMeasurement(b));
  }

  @Test
  public void equalParamsAreSameMeasurementWithEqualHash() {
    TextParams a = params(p -> {}), b = params(p -> {});
    assertTrue(a.equals(b) && b.equals(a) && a.isSameMeasurement(b));
    assertEquals(a.hashCode(), b.hashCode());
    // null and an object of another type are never equal.
    assertFalse(a.equals(null) || a.equals("x"));
  }

  @Test
  public void everyMeasurementFieldCounts() {
    TextParams base = params(p -> {});
    assertDiffers(base, params(p -> p.setTextSize(21)));
    assertDiffers(base, params(p -> p.setTextScaleX(2f)));
    assertDiffers(base, params(p -> p.setTextSkewX(-0.25f)));
    assertDiffers(base, params(p -> p.setLetterSpacing(0.1f)));
    assertDiffers(base, params(p -> p.setFontFeatureSettings("smcp")));
    assertDiffers(base, params(p -> p.setFlags(p.getFlags() | Paint.UNDERLINE_TEXT_FLAG)));
    assertDiffers(base, params(p -> p.setTextLocales(new LocaleList(Locale.FRANCE))));
    assertDiffers(base, params(p -> p.setTypeface(Typeface.SERIF)));
    // Two non-default typefaces are compared as well, so a check that only tells default from
    // non-default fails.
    assertDiffers(params(p -> p.setTypeface(Typeface.SERIF)), params(p -> p.setTypeface(Typeface.MONOSPACE)));
    TextDirectionHeuristic ltr = TextDirectionHeuristics.LTR;
    assertDiffers(base, params(p -> {}, BREAK_STRATEGY_HIGH_QUALITY, HYPHENATION_FREQUENCY_NONE, ltr));
    assertDiffers(base, params(p -> {}, BREAK_STRATEGY_SIMPLE, HYPHENATION_FREQUENCY_FULL, ltr));
  }

  @Test
  public void directionIsComparedByIdentityOutsideMeasurement() {
    TextParams ltr = params(p -> {});
    TextParams rtl = params(p -> {}, BREAK_STRATEGY_SIMPLE, HYPHENATION_FREQUENCY_NONE, TextDirectionHeuristics.RTL);
    // RTL against LTR with everything else the same: the measurement matches, yet the params are
    // not equal.
    assertTrue(ltr.isSameMeasurement(rtl));
    assertFalse(ltr.equals(rtl));
  }
}
