/*
 * Turns a markdown string into Compose text. parseBlocks splits it line by line into a flat list
 * of Block values, and MarkdownText gives each block its own layout, such as an indented row per
 * list item or a tinted, scrolling surface for code. Headings, list items, quotes and paragraphs
 * then pass through inline, which builds an AnnotatedString with bold, italic, code and link-text
 * spans. The color scheme is read once in the composable and handed down. Blocks never nest.
 */
package net.velrotix.si.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Minimal markdown renderer. Handles headings, bullet and numbered lists,
 * fenced and inline code, **bold**, *italic*, > blockquotes, and [links](url)
 * (only the link text is shown). Anything else falls through as plain text.
 */
@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
  // Read here because inline is a plain function outside composition and cannot reach
  // MaterialTheme itself; it uses only surfaceVariant, for inline code backgrounds.
  val scheme = MaterialTheme.colorScheme
  // Wrapping the whole column lets one selection run across block boundaries.
  SelectionContainer {
    // Parse once per markdown string rather than on every recomposition.
    Column(modifier) {
      // Heading sizes drop 2sp per level from 18sp and stop at 14sp: level 1 gives 18, level 2
      // gives 16, and level 3 and deeper all give 14. Heading text still carries its hashes, which
      // are stripped before inline styling.
      remember(markdown) { parseBlocks(markdown) }.forEach { block ->
        when (block) {
          is Block.Heading ->
            Text(
              inline(block.text.trimStart('#', ' '), scheme),
              style = MaterialTheme.typography.titleLarge.copy(
                fontSize = (18 - (block.level - 1) * 2).coerceAtLeast(14).sp,
                fontWeight = FontWeight.SemiBold,
              ),
            )

          is Block.Bullets -> Column {
            block.items.forEach { item ->
              Row(Modifier.padding(start = 12.dp, bottom = 2.dp)) {
                // Every item in the block shows the same marker, in a column sized by markerWidth.
                Text(block.marker, Modifier.width(markerWidth(block.marker)),
                  style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(4.dp))
                Text(inline(item, scheme), style = MaterialTheme.typography.bodyMedium)
              }
            }
          }

          is Block.Code ->
            Surface(
              Modifier.fillMaxWidth().padding(vertical = 4.dp),
              shape = RoundedCornerShape(8.dp),
              color = scheme.surfaceVariant,
            ) {
              // Code is shown verbatim, without inline parsing; horizontalScroll lets long lines
              // run on and scroll instead of wrapping.
              Text(
                block.lines.joinToString("\n"),
                Modifier.horizontalScroll(rememberScrollState()).padding(10.dp),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
              )
            }

          is Block.Quote ->
            Text(
              inline(block.text, scheme),
              Modifier.padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
            )

          is Block.Paragraph -> Text(
            inline(block.text, scheme),
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
    }
  }
}

/**
 * Ten dp per marker character: "•" gets 10dp and "12." gets 30dp.
 */
private fun markerWidth(marker: String) = (marker.length * 10).dp

/**
 * A space must follow the hashes, so "#tag" is a paragraph; lines arrive end-trimmed, so a lone "#
 * " becomes "#" and is not a heading either.
 */
private fun isHeading(line: String): Boolean =
  line.startsWith("#") && line.dropWhile { it == '#' }.startsWith(" ")

/**
 * Leading whitespace is allowed, and any text after the backticks, such as a language name, is
 * dropped.
 */
private fun isFence(line: String): Boolean = line.trimStart().startsWith("```")

// matches() takes a whole numbered item line; find() gives its marker, such as "1.".
private val ORDERED = Regex("""\d+[.)](?=\s).*?""")

private sealed interface Block {
  data class Heading(val level: Int, val text: String) : Block
  data class Bullets(val items: List<String>, val marker: String) : Block
  data class Code(val lines: List<String>) : Block
  data class Quote(val text: String) : Block
  data class Paragraph(val text: String) : Block
}

/**
 * One cursor i walks the lines; every branch must advance it at least once, or the loop never
 * ends.
 */
private fun parseBlocks(markdown: String): List<Block> {
  val out = mutableListOf<Block>()
  val lines = markdown.split('\n')
  var i = 0
  while (i < lines.size) {
    val line = lines[i].trimEnd()
    when {
      // Skips the opening fence, copies lines untrimmed up to the next fence, then skips that
      // fence; an unclosed fence makes the rest of the input code.
      isFence(line) -> {
        i++
        val code = mutableListOf<String>()
        while (i < lines.size && !isFence(lines[i])) code += lines[i++]
        out += Block.Code(code)
        i++
      }
      line.isBlank() -> i++
      isHeading(line) -> {
        val level = line.takeWhile { it == '#' }.length
        out += Block.Heading(level, line)
        i++
      }
      // Bullets must start at column zero; an indented "- x" falls through to a paragraph.
      line.startsWith("- ") || line.startsWith("* ") -> {
        val items = mutableListOf<String>()
        while (i < lines.size && (lines[i].trimEnd().startsWith("- ") ||
            lines[i].trimEnd().startsWith("* "))
        ) {
          items += lines[i].trimEnd().substring(2)
          i++
        }
        out += Block.Bullets(items, "•")
      }
      ORDERED.matches(line) -> {
        // find() returns the shortest match, just the digits and delimiter, e.g. "3)" from "3)
        // go".
        val marker = ORDERED.find(line)!!.value
        val items = mutableListOf<String>()
        while (i < lines.size && ORDERED.matches(lines[i].trimEnd())) {
          // Drops everything up to the first space, so "10. Buy milk" yields "Buy milk".
          items += lines[i].trimEnd().dropWhile { it != ' ' }.trim()
          i++
        }
        out += Block.Bullets(items, marker)
      }
      line.startsWith(">") -> {
        // Each > line becomes its own Quote; all leading > characters go, so ">> a" gives "a".
        out += Block.Quote(line.dropWhile { it == '>' }.trimStart())
        i++
      }
      else -> {
        val para = mutableListOf<String>()
        while (i < lines.size) {
          val l = lines[i].trimEnd()
          // These tests mirror the branch tests above, so the line that led here is always taken
          // and the paragraph is never empty; a new block kind needs a matching test in both
          // places.
          if (l.isBlank() || isFence(l) || isHeading(l) || l.startsWith(">") ||
            l.startsWith("- ") || l.startsWith("* ") || ORDERED.matches(l)
          ) break
          para += l
          i++
        }
        out += Block.Paragraph(para.joinToString("\n"))
      }
    }
  }
  return out
}

/**
 * Fixed color, independent of the scheme passed to inline.
 */
private val Link = Color(0xFF8AB4F8)

/**
 * Scans left to right; a span's contents are appended as-is, so markup inside bold, code, italic
 * or link text shows literally, and an opening marker with no partner stays plain text.
 */
private fun inline(text: String, scheme: ColorScheme) = buildAnnotatedString {
  var i = 0
  val plain = StringBuilder()

  // Unstyled characters are buffered and appended in one piece before each styled span and once at
  // the end.
  fun flushPlain() { append(plain.toString()); plain.clear() }

  while (i < text.length) {
    when {
      // Checked before the single '*' case so "**" is never read as two italic markers; an
      // unmatched "**" is copied as both characters together.
      text.startsWith("**", i) -> {
        val end = text.indexOf("**", i + 2)
        if (end > i + 1) {
          flushPlain()
          pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
          append(text.substring(i + 2, end)); pop(); i = end + 2
        } else { plain.append("**"); i += 2 }
      }
      text[i] == '`' -> {
        val end = text.indexOf('`', i + 1)
        if (end > i) {
          flushPlain()
          pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = scheme.surfaceVariant))
          append(text.substring(i + 1, end)); pop(); i = end + 1
        } else { plain.append(text[i]); i++ }
      }
      // A '*' followed by a space, as in "2 * 3", stays plain.
      text[i] == '*' && i + 1 < text.length && text[i + 1] != ' ' -> {
        val end = text.indexOf('*', i + 1)
        if (end > i + 1) {
          flushPlain()
          pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
          append(text.substring(i + 1, end)); pop(); i = end + 1
        } else { plain.append(text[i]); i++ }
      }
      // Only the bracketed text is shown and the url is skipped: "[a](b) c" shows "a" styled, then
      // " c".
      text[i] == '[' -> {
        val close = text.indexOf("](", i)
        val endLink = if (close >= 0) text.indexOf(')', close) else -1
        if (close > i && endLink > close) {
          flushPlain()
          pushStyle(SpanStyle(color = Link, textDecoration = TextDecoration.Underline))
          append(text.substring(i + 1, close)); pop(); i = endLink + 1
        } else { plain.append(text[i]); i++ }
      }
      else -> { plain.append(text[i]); i++ }
    }
  }
  flushPlain()
}
