/*
 * Composable content lambda that receives the inner text field and hands it, together with the
 * stored value, flags, slot lambdas, colors and shape, to the outlined text-field decoration. It
 * first folds the content argument's change state into the changed bitmask, then either runs the
 * decoration or calls composer.e() instead.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class OutlinedTextFieldContent(
    @JvmField val value: String,
    @JvmField val enabled: Boolean,
    @JvmField val singleLine: Boolean,
    @JvmField val keyboardOptions: androidx.compose.ui.text.input.e,
    @JvmField val interactionSource: androidx.compose.foundation.interaction.a,
    @JvmField val isError: Boolean,
    @JvmField val labelContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val placeholderContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val leadingContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val trailingContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val prefixContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val suffixContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val supportingContent: Function2<androidx.compose.runtime.f, Int, Unit>,
    @JvmField val colors: androidx.compose.material3.z,
    @JvmField val shape: androidx.compose.ui.graphics.i
) : Lambda<Unit>(3),
    Function3<Function2<androidx.compose.runtime.f, Int, Unit>, androidx.compose.runtime.f, Int, Unit> {
    override fun invoke(
        content: Function2<androidx.compose.runtime.f, Int, Unit>,
        composer: androidx.compose.runtime.f,
        changed: Int
    ) {
        // If bits 1–2 of changed carry no state for content, they are filled in by checking
        // content with the composer: 4 when composer.m returns true, 2 otherwise, so changed 0
        // becomes 2 or 4.
        var int = changed
        if ((changed and 0b110) == 0) {
            int = changed or if (composer.m(content)) 4 else 2
        }
        // The body is bypassed only when the masked bits equal 0b10010 and composer.B() returns
        // true; int 2 masks to 2, so the body runs, while int 18 masks to 18 and the choice falls
        // to composer.B().
        if ((int and 0b10011) != 0b10010 || !composer.B()) {
            // Paired with the call after the decoration; both run only when
            // androidx.compose.runtime.h.e() returns true.
            if (androidx.compose.runtime.h.e()) {
                androidx.compose.runtime.h.m(
                    1474611661,
                    int,
                    -1,
                    "androidx.compose.material3.OutlinedTextField.<anonymous>.<anonymous> (OutlinedTextField.kt:241)"
                )
            }
            // The first argument moves bits 1–3 of int to bits 4–6 and drops the rest: int 4
            // becomes 32, and int 18 becomes 16.
            OutlinedTextFieldDecoration.instance.decorate(
                int shl 3 and 112,
                14155776,
                null,
                interactionSource,
                colors,
                composer,
                androidx.compose.runtime.internal.b.c(
                    2108828640,
                    true,
                    OutlinedTextFieldDecorationContent(
                        enabled,
                        isError,
                        interactionSource,
                        colors,
                        shape
                    ),
                    composer,
                    54
                ),
                keyboardOptions,
                value,
                content,
                labelContent,
                placeholderContent,
                leadingContent,
                trailingContent,
                prefixContent,
                suffixContent,
                supportingContent,
                enabled,
                singleLine,
                isError
            )
            if (androidx.compose.runtime.h.e()) {
                androidx.compose.runtime.h.l()
            }
        } else {
            composer.e()
        }
    }
}
