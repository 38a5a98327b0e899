/*
 * Subclasses implement only onSuccess, which is called once for each emitted item. The Disposable
 * passed to onSubscribe is not kept, and completion does nothing.
 */
package observers

import android.content.Context
import android.widget.Toast
import com.taltator.ingeniostrack.vts.R
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Hands each item to onSuccess; an error shows the server-trouble message.
 */
abstract class ApiCallback<T : Any>(private val context: Context) : Observer<T> {
    abstract fun onSuccess(data: T)

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = onSuccess(t)

    override fun onError(e: Throwable) {
        e.printStackTrace()
        Toast.makeText(context, context.getString(R.string.oops_something_wrong_server), Toast.LENGTH_SHORT).show()
    }

    override fun onComplete() {}
}
