package io.nekohasekai.sfa.ui.main

import androidx.fragment.app.Fragment

// Placeholder until the My page lands: the dashboard opens its login page.
class MyFragment : Fragment() {
    fun loadLoginPage() {}
}
