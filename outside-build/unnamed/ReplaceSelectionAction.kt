/*
 * Replaces text when the field is editable and focused, returning true, and returns false
 * otherwise. With an input session the edit goes through the edit processor as finish-composing
 * plus commit, and the filtered value goes to the session and to onValueChange; without one, the
 * text is spliced into the current selection directly.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class ReplaceSelectionAction(
    @JvmField val isReadOnly: Boolean,
    @JvmField val isFocused: Boolean,
    @JvmField val editor: TextEditor,
    context: ReplaceContext,
    @JvmField val replacement: TextFieldValue
) : Lambda<Boolean?>(1), (AnnotatedText) -> Boolean? {
    override fun invoke(toReplace: AnnotatedText): Boolean? {
        if (!isReadOnly && isFocused) {
            val inputSession = editor.inputSession
            val onValueChange = editor.onValueChange
            // Finishing composition before the commit means any pending composing text is settled
            // first; the session is updated before onValueChange sees the new value.
            val inputSessionTriggered = inputSession?.let {
                val filtered = editor.editProcessor.applyEdits(
                    listOf(
                        FinishComposingTextCommand(),
                        CommitTextCommand(toReplace, 1)
                    )
                )
                it.updateState(null, filtered)
                onValueChange(filtered)
                Unit
            }

            // A null here means there was no input session, so the stored value is edited
            // directly.
            if (inputSessionTriggered == null) {
                val previousText = replacement.text
                val selection = replacement.selection
                val resultText = previousText.text

                // The selection packs start in the high 32 bits and end in the low 32; start 2 and
                // end 5 on "abcdefg" with "XY" give "abXYfg" and a collapsed cursor at 4.
                val start = (selection shr 32).toInt()
                val end = (selection and 0xFFFFFFFF).toInt()
                // A reversed range is reported and yields null, not false.
                if (end < start) {
                    Indexing.reportReversedRange(
                        "End index (",
                        end,
                        ") is less than start index (",
                        start,
                        ")."
                    )
                    return null
                }
                val newValue = buildString {
                    append(resultText, 0, start)
                    append(toReplace)
                    append(resultText, end, resultText.length)
                }
                val newOffset = toReplace.text.length + start
                onValueChange(
                    TextFieldValue(
                        newValue,
                        TextRanges.of(newOffset, newOffset),
                        4
                    )
                )
            }

            // True is returned whichever path applied the edit.
            return true
        }
        return false
    }
}
