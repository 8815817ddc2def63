// Stand-in for Anko's dialogs (org.jetbrains.anko: alert, AlertBuilder, selector): not served by
// any registry; written from this app's callers, on Android's own AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes

/** Configures an alert dialog; [show] builds and shows it. Button handlers get the dialog. */
interface AlertBuilder<out D : DialogInterface> {
    /**
     * Has only ctx, title, message and the calls below; Anko's AlertBuilder also has icons, custom
     * views, item lists and more.
     */
    val ctx: Context
    /**
     * Here title and message can be read back as the last value set, while Anko marks their
     * getters as errors.
     */
    var title: CharSequence
    var message: CharSequence

    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

/** Makes the builder that [alert] configures, e.g. [org.jetbrains.anko.appcompat.v7.Appcompat]. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

fun <D : DialogInterface> Context.alert(factory: AlertBuilderFactory<D>,
                                        init: AlertBuilder<D>.() -> Unit): AlertBuilder<D> =
    factory(this).apply(init)

/**
 * Here init is required, while Anko's alert lets it default to null and skips it then.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    val builder: AlertBuilder<DialogInterface> = FrameworkAlertBuilder(this)
    if (title != null) builder.title = title
    builder.message = message
    builder.init()
    return builder
}

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.yes, handler)

fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(android.R.string.no, handler)

/** Shows a list dialog; a tap closes it and hands over the tapped item's index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>,
                     onClick: (dialog: DialogInterface, index: Int) -> Unit) {
    val builder = AlertDialog.Builder(this)
    if (title != null) builder.setTitle(title)
    builder.setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    builder.show()
}

private class FrameworkAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override var message: CharSequence = ""
        set(value) {
            field = value
            builder.setMessage(value)
        }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralPressed(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { dialog -> handler(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}
