package ru.velsaren.app.start

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog

/** What an activity and its own open dialogs show, read and driven through their Compose semantics. */
class Screen(private val activity: () -> Activity?) {
    fun windows(): List<View> {
        val top = activity() ?: return emptyList()
        return listOf(top.window.decorView) + ShadowDialog.getShownDialogs()
            .filter { dialog -> dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === top } }
            .map { it.window!!.decorView }
    }

    fun roots(): List<SemanticsNode> = windows().flatMap(::semantics)

    /** Taps the button whose text or description is [label]; false when there is none or it is disabled. */
    fun tap(label: String): Boolean =
        button(label)?.takeIf { SemanticsProperties.Disabled !in it.config }
            ?.config?.get(SemanticsActions.OnClick)?.action?.invoke() != null

    /** Types into the field labelled [label]; false when there is none. */
    fun type(label: String, text: String): Boolean =
        node { SemanticsActions.SetText in it.config && label in it.labels() }
            ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) != null

    /** Null when there is no such button. */
    fun enabled(label: String): Boolean? = button(label)?.let { SemanticsProperties.Disabled !in it.config }

    /** Scrolls the tallest list of the topmost window by most of its height, as a finger would; false when none scrolls. */
    fun scroll(): Boolean = windows().reversed().firstNotNullOfOrNull { window ->
        semantics(window).flatMap(::all).filter { SemanticsActions.ScrollBy in it.config }.maxByOrNull { it.size.height }
    }?.let { list -> list.config[SemanticsActions.ScrollBy].action?.invoke(0f, list.size.height * 0.8f) } == true

    private fun button(label: String): SemanticsNode? =
        node { (it.text() ?: it.description()) == label && SemanticsActions.OnClick in it.config }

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
        windows().reversed().flatMap(::semantics).flatMap(::all).firstOrNull(match)

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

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
