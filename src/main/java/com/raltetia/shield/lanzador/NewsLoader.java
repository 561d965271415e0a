/*
 * Turns a small plain-text news file into a title plus ordered paragraph and bullet blocks, and
 * loads it through a caller-supplied ResourceSource. loadNews tries the preferred locale's file
 * first and then the other, passing each text to parseNews and returning the first article it
 * yields.
 */
package com.raltetia.shield.lanzador;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Lector acotado de las novedades del lanzador. */
public abstract class NewsLoader {

  public interface ResourceSource {
    byte[] readResource(String path) throws IOException;
  }

  public static final class NewsBlock {
    NewsBlock(boolean bullet, String text) {
      this.bullet = bullet;
      this.text = text;
    }

    public final boolean bullet;
    public final String text;
  }

  public static final class NewsArticle {
    NewsArticle(String title) {
      this.title = title;
    }

    public final String title;
    public final List<NewsBlock> blocks = new ArrayList<>();
  }

  public static NewsArticle parseNews(String text) {
    if (text == null) return null;
    // A leading byte-order mark is dropped so it does not end up in the title.
    if (text.startsWith("\ufeff")) text = text.substring(1);
    NewsArticle article = null;
    boolean title = true;
    int textLength = 0;
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.isEmpty()) continue;
      // The budget counts characters of trimmed non-empty lines only; once it passes 4096, the
      // article built so far is returned without the line that crossed it, which is null if that
      // was the first line.
      textLength += line.length();
      if (textLength > 4096) return article;
      // The first non-empty line becomes the title unless it starts with "- "; then the title is
      // empty and the line falls through as the first bullet, so "- a\nb" gives bullet "a" and
      // paragraph "b".
      if (title) {
        if (!line.startsWith("- ")) {
          article = new NewsArticle(line);
          title = false;
          continue;
        }
        article = new NewsArticle("");
        title = false;
      }
      if (line.startsWith("- "))
        article.blocks.add(new NewsBlock(true, line.substring(2).trim()));
      else article.blocks.add(new NewsBlock(false, line));
    }
    // Null when the text has no non-empty lines.
    return article;
  }

  public static NewsArticle loadNews(ResourceSource source, int language) {
    // Language 1 tries "es" first; any other value tries "en" first.
    String[] locales = language == 1 ? new String[] {"es", "en"}
        : new String[] {"en", "es"};
    for (String locale : locales) {
      try {
        byte[] bytes = source.readResource("novedades/" + locale + ".txt");
        // A null result or an IOException moves on to the next locale; null is returned when
        // neither file gives an article.
        if (bytes == null) continue;
        NewsArticle article = parseNews(new String(bytes, StandardCharsets.UTF_8));
        if (article != null) return article;
      } catch (IOException ignored) {
      }
    }
    return null;
  }
}
