package app.text;

import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Spannable text base with a nested holder for the parameters used to precompute text layout.
 */
public abstract class PrecomputedTextHolder implements Spannable {

    /**
     * Holds the TextPaint and text layout parameters of a {@link PrecomputedText.Params}.
     */
    public static final class TextParams {
        private final TextPaint paint;
        private final TextDirectionHeuristic direction;
        private final int breakStrategy;
        private final int hyphenationFrequency;

        /**
         * The original Params object is kept beside the copied fields.
         */
        final PrecomputedText.Params params;

        /**
         * @param params the precomputed text parameters
         */
        public TextParams(PrecomputedText.Params params) {
            paint = params.getTextPaint();
            direction = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            this.params = params;
        }

        /**
         * Check if two text params have equal impacts on measurement result.
         *
         * @param p the parameters to be compared for measurement
         * @return true if two params result equal measurement result, otherwise false.
         */
        public boolean isSameMeasurement(TextParams p) {
            if (breakStrategy != p.getBreakStrategy()) return false;
            if (hyphenationFrequency != p.getHyphenationFrequency()) return false;
            if (paint.getTextSize() != p.getTextPaint().getTextSize()) return false;
            if (paint.getTextScaleX() != p.getTextPaint().getTextScaleX()) return false;
            if (paint.getTextSkewX() != p.getTextPaint().getTextSkewX()) return false;
            if (paint.getLetterSpacing() != p.getTextPaint().getLetterSpacing()) return false;
            if (!TextUtils.equals(paint.getFontFeatureSettings(),
                    p.getTextPaint().getFontFeatureSettings())) {
                return false;
            }
            if (paint.getFlags() != p.getTextPaint().getFlags()) return false;
            if (!paint.getTextLocales().equals(p.getTextPaint().getTextLocales())) return false;
            // Two null typefaces match; null against non-null does not.
            if (paint.getTypeface() == null) {
                if (p.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if(!paint.getTypeface().equals(p.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        /**
         * Returns the break strategy used for displaying the text.
         *
         * @return a break strategy
         */
        public int getBreakStrategy() {
            return breakStrategy;
        }

        /**
         * Returns the hyphenation frequency used for displaying the text.
         *
         * @return a hyphenation frequency
         */
        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }

        /**
         * Returns the text direction heuristic used for displaying the text.
         * 
         * @return a text direction heuristic
         */
        public TextDirectionHeuristic getTextDirection() {
            return direction;
        }

        /**
         * Returns the text paint used for displaying the text.
         * 
         * @return a text paint
         */
        public TextPaint getTextPaint() {
            return paint;
        }

        /**
         * Check if two text params can be used for the same layout result.
         *
         * @param o the parameters to be compared
         * @return true if two params can be used for the same layout result, otherwise false.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TextParams)) {
                return false;
            }
            TextParams p = (TextParams) o;
            if (!isSameMeasurement(p)) {
                return false;
            }
            // Direction heuristics are compared by identity, not by equals.
            return direction == p.getTextDirection();
        }

        /**
         * Returns the hash code of TextParams.
         */
        @Override
        public int hashCode() {
            return Objects.hash(
                    paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(),
                    paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocales(),
                    paint.getTypeface(),
                    paint.isElegantTextHeight(), direction, breakStrategy, hyphenationFrequency);
        }

        /**
         * Returns the information of TextParams for debugging purposes.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("textSize=" + paint.getTextSize());
            builder.append(", textScaleX=" + paint.getTextScaleX());
            builder.append(", textSkewX=" + paint.getTextSkewX());
            builder.append(", letterSpacing=" + paint.getLetterSpacing());
            builder.append(", elegantTextHeight=" + paint.isElegantTextHeight());
            builder.append(", textLocale=" + paint.getTextLocales());
            builder.append(", typeface=" + paint.getTypeface());
            builder.append(", variationSettings=" + paint.getFontVariationSettings());
            builder.append(", textDir=" + direction);
            builder.append(", breakStrategy=" + breakStrategy);
            builder.append(", hyphenationFrequency=" + hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }
    }
}
