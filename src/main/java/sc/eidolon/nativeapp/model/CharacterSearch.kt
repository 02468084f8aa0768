/*
 * Decides whether a search query matches a character by folding the query and each candidate
 * string through the same normalization, then testing substring containment. matches folds the
 * query once. candidates gathers the character's fields and adds the kana and romaji full names in
 * both word orders. Each candidate is folded and checked until one contains the query.
 */
package sc.eidolon.nativeapp.model

import java.text.Normalizer
import java.util.Locale

/**
 * 角色搜索的匹配 + 规范化。
 *
 * 候选字段：名字、中文名、假名与罗马字全名（两种顺序）、所属团体及其读音。
 *
 * 规范化覆盖的场景：
 * - 全角转半角、英文不分大小写；
 * - 假名统一（片假名转平假名）；
 * - 分隔符不敏感（空白、「・」、撇号、连字符、间隔号、句点都忽略）；
 * - 踊り字「々」展开为重复字；
 * - 中文异体字不敏感（繁体/日文字形折进简体）；
 * - 罗马字长音拼写不敏感（ō / ou / oo / oh 都并到 o）。
 */
object CharacterSearch {

    fun matches(query: String, character: Character): Boolean {
        val q = fold(query)
        // Separators are already removed, so a query of only spaces or '・' folds to empty and
        // matches every character.
        if (q.isBlank()) return true
        return candidates(character).any { fold(it).contains(q) }
    }

    private val SEPARATORS = Regex("[\\s・'’\\-·.]")

    /** 繁简等已知异体字（NFKC 不收敛的那些）：折进常用简体最终形，两边同样折叠就同等。 */
    private val GLYPHS = mapOf(
        '櫻' to '樱',
        '風' to '风',
        '織' to '织',
        '燈' to '灯',
        '宮' to '宫',
        '岡' to '冈',
        '戀' to '恋',
        '鐘' to '钟',
        '鍾' to '钟',
        '瀬' to '濑',
        '瀨' to '濑',
        '結' to '结',
        '華' to '华',
        '霧' to '雾',
        '倉' to '仓',
        '淺' to '浅',
        '円' to '圆',
        '圓' to '圆',
        '絲' to '糸',
        '雛' to '雏',
        '緋' to '绯',
        '沢' to '泽',
        '澤' to '泽',
        '優' to '优',
        '愛' to '爱',
        '穂' to '穗',
        '園' to '园',
        '樹' to '树',
        '凜' to '凛',
        '葉' to '叶',
        '鳩' to '鸠',
        '鈴' to '铃',
        '陽' to '阳',
        '課' to '课',
        '後' to '后'
    )

    /** 长音折叠：把长音拼写并到短词形，两边的词都统一。 */
    private val LONG_MARKS = listOf(
        Regex("[ōô]") to "o",
        Regex("[ūû]") to "u",
        Regex("[āâ]") to "a",
        Regex("[īî]") to "i",
        Regex("[ēê]") to "e",
        // 罗马字里 ou/oo/oh 表示长音，并到 o
        Regex("o[ouh]") to "o",
        Regex("uu") to "u",
        Regex("aa") to "a",
        Regex("ii") to "i",
        Regex("ee") to "e"
    )

    fun fold(text: String): String {
        // NFKC runs first so full-width letters become ASCII before lowercasing and separator
        // removal apply.
        var s = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        s = SEPARATORS.replace(s, "")
        // 假名统一：片假名 → 平假名（长音符「ー」不在范围内，保持不变）
        s = buildString(s.length) {
            for (ch in s) {
                val cp = ch.code
                // Katakana U+30A1..U+30F6 shift down by 0x60 into hiragana; for example カ (0x30AB)
                // becomes か (0x304B).
                append(if (cp in 0x30A1..0x30F6) (cp - 0x60).toChar() else ch)
            }
        }
        // 踊り字展开：人々 → 人人
        s = s.replace(Regex("(.)々"), "$1$1")
        // 异体字收敛到常用字形
        s = buildString(s.length) {
            for (ch in s) append(GLYPHS[ch] ?: ch)
        }
        // 长音拼写并到短词形
        for ((re, repl) in LONG_MARKS) s = re.replace(s, repl)
        // Macron rules run before the pair rules, so 'tōkyō', 'toukyou' and 'tookyoo' all end as
        // 'tokyo'.
        return s
    }

    private fun candidates(c: Character): List<String> {
        val out = mutableListOf(c.name)
        c.nameZh?.let(out::add)
        out += bothOrders(c.nameKana)
        out += bothOrders(c.nameRomaji)
        c.unit?.let(out::add)
        c.unitReading?.let(out::add)
        return out.filter { it.isNotBlank() }
    }

    /** 全名两种顺序都收录：「A B」同时生成「B A」。 */
    private fun bothOrders(full: String?): List<String> {
        if (full.isNullOrBlank()) return emptyList()
        // Trimming and splitting on whitespace runs collapses repeated spaces, so 'a  b' gives
        // parts [a, b].
        val parts = full.trim().split(Regex("\\s+"))
        val forward = parts.joinToString(" ")
        val reversed = parts.reversed().joinToString(" ")
        // A one-word name reverses to itself and is listed once, while 'a b c' yields both 'a b c'
        // and 'c b a'.
        return if (forward == reversed) listOf(forward) else listOf(forward, reversed)
    }
}
