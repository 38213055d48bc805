package ru.velsaren.app.start

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog

/** What an activity and its open dialogs show, read and driven through their Compose semantics. */
class Screen(private val activity: () -> Activity?) {
    fun windows(): List<View> {
        val top = activity() ?: return emptyList()
        return listOf(top.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    }

    fun roots(): List<SemanticsNode> = windows().flatMap(::semantics)

    /** Taps the button whose text or description is [label]; false when there is none. */
    fun tap(label: String): Boolean =
        node { (it.text() ?: it.description()) == label && SemanticsActions.OnClick in it.config }
            ?.config?.get(SemanticsActions.OnClick)?.action?.invoke() != null

    /** Types into the field labelled [label]; false when there is none. */
    fun type(label: String, text: String): Boolean =
        node { SemanticsActions.SetText in it.config && label in it.labels() }
            ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) != null

    fun enabled(label: String): Boolean? =
        node { it.text() == label && SemanticsActions.OnClick in it.config }?.let { SemanticsProperties.Disabled !in it.config }

    /** The texts top to bottom; a field shows as [its labels: its text]. */
    fun texts(): List<String> = roots().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.text()?.let { text ->
            val field = node.config.getOrNull(SemanticsProperties.EditableText)
            add(if (field != null) "[${node.labels().joinToString()}: $field]" else text)
        }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
        node.children.forEach { addAll(texts(it)) }
    }

    private fun node(match: (SemanticsNode) -> Boolean): SemanticsNode? =
        windows().reversed().flatMap(::semantics).firstNotNullOfOrNull { find(it, match) }

    private fun find(node: SemanticsNode, match: (SemanticsNode) -> Boolean): SemanticsNode? =
        node.takeIf(match) ?: node.children.firstNotNullOfOrNull { find(it, match) }

    private fun semantics(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> listOf(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { semantics(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: children.mapNotNull { it.text() }.takeIf { it.isNotEmpty() && SemanticsActions.OnClick in config }?.joinToString(" ")

    private fun SemanticsNode.description(): String? =
        (listOf(this) + children).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
}
