/*
 * Gives every subclass its view binding with no per-class code. onCreate finds the Binding type
 * argument by reflection, calls that class's static inflate with the activity's layoutInflater,
 * and sets the binding's root as the content. So binding can be read only after this onCreate has
 * returned.
 */
package io.nekohasekai.sfa.ui.shared

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * An activity whose content is the layout of its binding type, inflated through that binding's
 * static inflate(LayoutInflater).
 */
abstract class AbstractActivity<Binding : ViewBinding> : AppCompatActivity() {

    lateinit var binding: Binding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createBinding()
        setContentView(binding.root)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createBinding(): Binding {
        var type: Class<*> = javaClass
        // Climbs to the class that extends AbstractActivity directly, since only that class's
        // generic superclass names Binding; a deeper subclass's superclass does not.
        while (type.superclass != AbstractActivity::class.java) type = type.superclass
        // The casts hold only when that class names a concrete binding, as in
        // AbstractActivity<SomeBinding>.
        val bindingClass = (type.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        return bindingClass.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as Binding
    }
}
