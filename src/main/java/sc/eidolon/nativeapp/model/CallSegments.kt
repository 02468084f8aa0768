package sc.eidolon.nativeapp.model

/** Join a segment map into one passage — sorted by segment index and concatenated with no separator. */
fun joinedSegments(segments: Map<Int, String>): String {
    // Keys are sorted numerically, so segment 10 follows 9, not 1; gaps are skipped and an empty
    // map gives "".
    return segments.entries.sortedBy { it.key }.joinToString("") { it.value }
}
