/*
 * Builds the launcher screen entirely in code. buildLayout puts the caller's view in a scrolling
 * left column (45% of the width) and, on the right (55%), a horizontally scrolling tab strip above
 * a content frame. refreshTabs decides which sections appear, adding the news tab only when a feed
 * loads. showSection then restyles the tabs and rebuilds the chosen page from scratch on every
 * visit. Picking a language stores it, switches Strings and runs the owner's callback. buildLayout
 * must run before refreshTabs or showSection, because it creates tabRow and contentFrame.
 */
package com.raltetia.shield.lanzador;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.raltetia.shield.lanzador.Strings.Message;

import app.language.LanguageSettings;

/**
 * Builds the launcher's two-column layout in code: the given view on the left,
 * tabbed sections on the right.
 */
final class MenuPanel {

	// Local color palette.
	private static final int COLOR_BACKGROUND = Color.rgb(14, 17, 23);
	private static final int COLOR_PANEL = Color.rgb(20, 25, 34);
	private static final int COLOR_CARD = Color.rgb(28, 35, 48);
	private static final int COLOR_ACCENT = Color.rgb(232, 196, 112);
	private static final int COLOR_MUTED = Color.rgb(160, 170, 185);
	private static final int COLOR_SELECTED = Color.rgb(40, 50, 68);

	// Section ids.
	private static final int SECTION_ACCOUNT = 0;
	private static final int SECTION_LANGUAGE = 1;
	private static final int SECTION_HOWTO = 2;
	private static final int SECTION_FEED = 3;

	/**
	 * Sets the number of cards on the how-to page and the N in each card's "step n of N" label;
	 * steps are passed to Strings.tutorialText and tutorialImage as indexes 0 to 9.
	 */
	private static final int HOWTO_STEP_COUNT = 10;

	private final Activity activity;
	private final LanguageSettings settings;
	private final Runnable onChanged;
	/**
	 * Pixels per dp, taken from the display metrics. Every size in this class is written in dp and
	 * multiplied by this value, so a 48 dp button at density 2.0 is 96 px tall.
	 */
	private final float density;

	/**
	 * Both views are created in buildLayout and stay null until then, so refreshTabs and
	 * showSection fail if called first.
	 */
	private LinearLayout tabRow;
	private FrameLayout contentFrame;

	/**
	 * Holds boxed Integer ids in tab order and is rebuilt on each refreshTabs; it is only checked
	 * to see whether the remembered selection still has a tab.
	 */
	private final List sectionIds = new ArrayList(); // ordered visible sections
	/**
	 * Kept across refreshTabs, so rebuilding the tabs after a language change reopens the same
	 * section unless its tab is gone.
	 */
	private int selectedSection = SECTION_ACCOUNT;

	MenuPanel(Activity activity, LanguageSettings settings, Runnable onChanged) {
		this.activity = activity;
		this.settings = settings;
		this.onChanged = onChanged;
		this.density = activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * Any id other than the first three, SECTION_FEED included, gets the news title.
	 */
	private static String sectionTitle(int section) {
		switch (section) {
		case SECTION_ACCOUNT:
			return Strings.textOf(Message.SEC_CUENTA);
		case SECTION_LANGUAGE:
			return Strings.textOf(Message.SEC_IDIOMA);
		case SECTION_HOWTO:
			return Strings.textOf(Message.SEC_COMO_SE_JUEGA);
		default:
			return Strings.textOf(Message.SEC_NOVEDADES);
		}
	}

	/**
	 * Opens the URL in an external browser; if no handler exists, shows a
	 * toast instead of crashing.
	 */
	private void openUrl(String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException | SecurityException ex) {
			Toast.makeText(activity, Strings.textOf(Message.NO_HAY_NAVEGADOR), Toast.LENGTH_LONG).show();
		}
	}

	private Button createButton(String text, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(text);
		button.setMinHeight((int) (48 * density));
		button.setOnClickListener(listener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top and right margins space out consecutive buttons in a row and separate the row
		// from the text above it.
		params.topMargin = (int) (10 * density);
		params.rightMargin = (int) (8 * density);
		button.setLayoutParams(params);
		return button;
	}

	private LinearLayout createColumn() {
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
		return column;
	}

	private View buildHowToPage() {
		LinearLayout page = createColumn();
		// Builds each card in this order: right-aligned step label, title (part 0), optional
		// image, body (part 1), then note (part 2).
		for (int step = 0; step < HOWTO_STEP_COUNT; step++) {
			// Each step is a card.
			LinearLayout card = new LinearLayout(activity);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
			GradientDrawable cardBackground = new GradientDrawable();
			cardBackground.setColor(COLOR_CARD);
			cardBackground.setCornerRadius(10 * density);
			card.setBackground(cardBackground);
			LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			cardParams.bottomMargin = (int) (10 * density);
			page.addView(card, cardParams);
			// The label is 1-based, so the first card (step 0) reads as step 1 of 10.
			TextView stepLabel = createText(
					Strings.format(Message.PASO_N_DE, new Object[] { step + 1, HOWTO_STEP_COUNT }), 12,
					COLOR_MUTED, false);
			stepLabel.setGravity(Gravity.END);
			card.addView(stepLabel);
			card.addView(createText(Strings.tutorialText(step, 0), 17, COLOR_ACCENT, true));
			// Display-optimized bitmap; null => card silently omits the image.
			Bitmap image = decodeImage(Strings.tutorialImage(step));
			if (image != null) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageBitmap(image);
				imageView.setAdjustViewBounds(true);
				imageView.setMaxHeight((int) (170 * density));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				imageParams.topMargin = (int) (6 * density);
				imageParams.bottomMargin = (int) (6 * density);
				card.addView(imageView, imageParams);
			}
			card.addView(createText(Strings.tutorialText(step, 1), 15, Color.WHITE, false));
			card.addView(createText(Strings.tutorialText(step, 2), 13, COLOR_MUTED, false));
		}
		return page;
	}

	private View buildAccountPage() {
		LinearLayout page = createColumn();
		page.addView(createText(Strings.textOf(Message.CUENTA_TEXTO), 16, Color.WHITE, false));
		// Only language 0 gives "en"; every other value sends "es" to the account pages.
		final String lang = (Strings.getLanguage() == 0) ? "en" : "es";
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(createButton(Strings.textOf(Message.CUENTA_CREAR),
				v -> openCreateAccount(lang, v)));
		row.addView(createButton(Strings.textOf(Message.CUENTA_RECUPERAR),
				v -> openRecoverAccount(lang, v)));
		page.addView(row);
		return page;
	}

	/**
	 * Stores the chosen language, applies it to the strings and notifies the
	 * owner.
	 */
	private void selectLanguage(int lang) {
		settings.setPendingLanguage(lang);
		Strings.setLanguage(lang);
		onChanged.run();
	}

	private View buildLanguagePage() {
		LinearLayout page = createColumn();
		page.addView(createText(Strings.textOf(Message.IDIOMA_TITULO), 16, Color.WHITE, true));
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		Button spanish = createButton(Strings.textOf(Message.IDIOMA_ES), this::selectSpanish);
		Button english = createButton(Strings.textOf(Message.IDIOMA_EN), this::selectEnglish);
		// A language's button is disabled while that language is active. Language 1 is Spanish and
		// 0 is English, matching selectSpanish and selectEnglish.
		spanish.setEnabled(Strings.getLanguage() != 1);
		english.setEnabled(Strings.getLanguage() != 0);
		row.addView(spanish);
		row.addView(english);
		page.addView(row);
		return page;
	}

	/**
	 * Decodes an asset image sized toward a 1280px cap. Returns null if the
	 * asset is missing or undecodable (the caller then omits the image).
	 */
	private Bitmap decodeImage(String assetPath) {
		try {
			byte[] bytes = readAsset(assetPath);
			if (bytes == null)
				return null;
			// First pass: bounds only.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
			// If the bounds pass cannot read the image, outWidth is not positive. The floor of 1
			// then keeps the sample at 1, and the second decode returns null.
			int width = Math.max(1, bounds.outWidth);
			int sample = 1;
			// Doubles the sample until the decoded width is at most 1280. A 3000 px wide image
			// goes 3000, then 1500, then 750, giving inSampleSize 4.
			while ((width / sample) > 1280)
				sample *= 2;
			// Second pass: decode with power-of-two downsampling.
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
		} catch (RuntimeException | OutOfMemoryError ex) {
			return null;
		}
	}

	private void openCreateAccount(String lang, View button) {
		openUrl("https://portal.example/cuenta/?lang=" + lang + "#crear");
	}

	private void openRecoverAccount(String lang, View button) {
		openUrl("https://portal.example/cuenta/?lang=" + lang);
	}

	private void selectSpanish(View button) {
		selectLanguage(1);
	}

	private void selectEnglish(View button) {
		selectLanguage(0);
	}

	private void selectSection(int section, View button) {
		showSection(section);
	}

	/**
	 * Reads the bytes of {@code name} from the assets dir, or returns null if
	 * the asset is absent, unreadable or too large.
	 */
	private byte[] readAsset(String name) {
		// Also used as the asset reader for NewsLoader, so news files get the same rules: null
		// when missing, unreadable or over 8 MB.
		try (InputStream in = activity.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) > 0) {
				out.write(buf, 0, r);
				// Past 8 MB the asset is treated as absent.
				if (out.size() > 8388608) {
					return null;
				}
			}
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		}
	}

	private void showSection(int section) {
		selectedSection = section;
		// Update the tab strip's selected-state styling.
		for (int i = 0; i < tabRow.getChildCount(); i++) {
			TextView tab = (TextView) tabRow.getChildAt(i);
			boolean picked = ((Integer) tab.getTag()).intValue() == section;
			tab.setTextColor(picked ? COLOR_ACCENT : COLOR_MUTED);
			tab.setTypeface(picked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tab.setBackgroundColor(picked ? COLOR_SELECTED : Color.TRANSPARENT);
		}

		// Pages are not cached, so each selection shows the current language and feed contents.
		contentFrame.removeAllViews();
		View pageView;
		switch (section) {
		case SECTION_ACCOUNT:
			pageView = buildAccountPage();
			break;
		case SECTION_LANGUAGE:
			pageView = buildLanguagePage();
			break;
		case SECTION_HOWTO:
			pageView = buildHowToPage();
			break;
		default:
			pageView = buildFeedPage();
			break;
		}
		// Only the page scrolls inside the frame, so the tab strip stays visible above long pages
		// such as the ten how-to cards.
		ScrollView pageScroll = new ScrollView(activity);
		pageScroll.addView(pageView);
		contentFrame.addView(pageScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private NewsLoader.NewsArticle loadFeed() {
		// The feed is loaded afresh on each call, once when deciding the tabs and again when its
		// page is built. A null result hides the news tab.
		return NewsLoader.loadNews(this::readAsset, Strings.getLanguage());
	}

	private View buildFeedPage() {
		LinearLayout page = createColumn();
		NewsLoader.NewsArticle newsFeed = loadFeed();
		if (newsFeed != null) {
			// An empty title adds no heading, and the blocks follow directly.
			if (!newsFeed.title.isEmpty()) {
				page.addView(createText(newsFeed.title, 18, COLOR_ACCENT, true));
			}
			for (NewsLoader.NewsBlock block : newsFeed.blocks) {
				// Bullet blocks get a bullet and two spaces before their text; other blocks are
				// shown unchanged.
				page.addView(createText(block.bullet ? "•  " + block.text : block.text, 15, Color.WHITE, false));
			}
		}
		return page;
	}

	private TextView createText(String text, int sp, int color, boolean bold) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(sp);
		view.setTextColor(color);
		if (bold)
			view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
		return view;
	}

	/** Builds the two-column root view: the given view (left), tabbed controls (right). */
	View buildLayout(View leftView) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setBackgroundColor(COLOR_BACKGROUND);

		ScrollView leftScroll = new ScrollView(activity);
		// fillViewport stretches a short left view to the full column height instead of leaving it
		// at its natural size.
		leftScroll.setFillViewport(true);
		leftScroll.addView(leftView);
		// A width of 0 with weights 0.45 and 0.55 splits the root's width between the two columns
		// in that ratio.
		root.addView(leftScroll, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.45f));
		// add the right column; only the tab content scrolls, the tab strip
		// stays in place at its top.
		LinearLayout rightColumn = new LinearLayout(activity);
		rightColumn.setOrientation(LinearLayout.VERTICAL);
		rightColumn.setBackgroundColor(COLOR_PANEL);
		int pad = (int) (12 * density);
		rightColumn.setPadding(pad, pad, pad, pad);

		// add the tab row
		HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
		tabScroll.setHorizontalScrollBarEnabled(false);
		tabRow = new LinearLayout(activity);
		tabRow.setOrientation(LinearLayout.HORIZONTAL);
		tabScroll.addView(tabRow);
		rightColumn.addView(tabScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// add the content frame below the tab row
		contentFrame = new FrameLayout(activity);
		// A height of 0 with weight 1 gives the frame all the height left below the tab strip.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1f);
		contentParams.topMargin = (int) (8 * density);
		rightColumn.addView(contentFrame, contentParams);
		// add the right column to the root
		root.addView(rightColumn, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.55f));
		// build the tabs and show the selected section
		refreshTabs();
		return root;
	}

	/** Builds the tab row from current data and shows the selected section. */
	void refreshTabs() {
		// The first three sections are always present. The feed tab is added last, and only when
		// the feed loads.
		sectionIds.clear();
		sectionIds.add(Integer.valueOf(SECTION_ACCOUNT));
		sectionIds.add(Integer.valueOf(SECTION_LANGUAGE));
		sectionIds.add(Integer.valueOf(SECTION_HOWTO));
		if (loadFeed() != null)
			sectionIds.add(Integer.valueOf(SECTION_FEED));
		// If the remembered section lost its tab (the feed became unavailable), selection falls
		// back to the account section.
		if (!sectionIds.contains(Integer.valueOf(selectedSection)))
			selectedSection = SECTION_ACCOUNT;

		tabRow.removeAllViews();
		for (Object object : sectionIds) {
			final int section = ((Integer) object).intValue();
			TextView tab = new TextView(activity);
			tab.setText(sectionTitle(section));
			tab.setTextSize(14f);
			tab.setAllCaps(false);
			tab.setPadding((int) (14 * density), (int) (10 * density), (int) (14 * density), (int) (10 * density));
			// Each listener captures its own final section id, so a tap opens that tab's section.
			tab.setOnClickListener(v -> selectSection(section, v));
			tab.setTag(Integer.valueOf(section));
			tabRow.addView(tab);
		}
		showSection(selectedSection);
	}
}
