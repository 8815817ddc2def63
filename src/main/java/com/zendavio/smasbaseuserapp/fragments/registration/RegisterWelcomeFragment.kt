/*
 * Runs the first registration step: it reads the city list from the loaded configuration, shows
 * one chip per city, and rewrites the welcome texts for whichever chip is checked. Each chip
 * stores its City in its tag and takes an id derived from that city's id, so the check-change
 * listener can map a chip id back to a City. When the stepper verifies the step, the checked city
 * is stored on the activity before the registration configuration is fetched asynchronously. A
 * successful fetch rebuilds the stepper, saves the configuration and advances.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.firstIfExists
import com.zendavio.smasbaseuserapp.extensions.loadConfiguration
import com.zendavio.smascorelib.apiCalls.fetchRegistrationConfiguration
import com.zendavio.smascorelib.entities.city.City
import com.stepstone.stepper.VerificationError
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Displays the welcome message and checks the city selection.
 */
class RegisterWelcomeFragment : AbstractRegistrationFragment() {

    override fun getAnalyticsEvent(): AnalyticsEvent {
        return AnalyticsEvent.RegistrationStepBegin
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null configuration and an empty city list are handled alike: the selector and the
        // bottom text are hidden.
        val cities = smasActivity()?.loadConfiguration()?.cities
        if (cities == null || cities.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.register_welcome_city_selection_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.register_welcome_bottom_text).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.register_welcome_city_selection_layout).visibility = View.VISIBLE
            // With exactly one city the selector is hidden, but chips are still built, so that
            // city gets checked and the texts are filled in.
            if (cities.size == 1) {
                requireView().findViewById<LinearLayout>(R.id.register_welcome_city_selection_layout).visibility = View.GONE
            }
            initCitiesSelection(cities)
        }

        requireView().findViewById<MaterialButton>(R.id.register_welcome_legal_terms_button).onClick {
            smasActivity()?.openURL(getString(R.string.legal_terms_url))
        }

    }

    private fun initCitiesSelection(cities: List<City>) {

        // Clearing first keeps chips from doubling when the view is created again.
        requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup).removeAllViews()

        // The listener is attached before any chip is added or checked, so the initial check at
        // the end of this method already updates the texts.
        requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup).setOnCheckedChangeListener { chipGroup, selectedChipId ->
            correctCheckableInChipGroup(chipGroup)
            val city = getSelectedCity(chipGroup, selectedChipId)
            if (city != null) {
                updateWelcomeBottomText(city)
            }
        }

        cities.forEach { item ->

            val chip = layoutInflater.inflate(
                R.layout.view_basic_chip,
                requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup),
                false
            ) as Chip

            // The id must be derived the same way as the id passed to check() below, or the
            // initial selection would match no chip.
            chip.id = item.id.hashCode()
            chip.text = item.name
            // getSelectedCity reads the City back from this tag.
            chip.tag = item

            requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup).addView(chip)
        }

        correctCheckableInChipGroup(requireView().findViewById(R.id.register_welcome_city_chipGroup))

        // Checks the chip of the city that firstIfExists passes, which fires the listener above.
        cities.firstIfExists { city ->
            requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup).check(city.id.hashCode())
        }

    }

    private fun getSelectedCity(chipGroup: ChipGroup, selectedChipId: Int): City? {
        // Returns null when no child has the given id, for example when the group reports nothing
        // checked.
        return chipGroup.children.firstOrNull { (it.id == selectedChipId) }?.let { chip -> chip.tag as City? }
    }

    private fun updateWelcomeBottomText(city: City) {
        requireView().findViewById<TextView>(R.id.register_welcome_top_text).text = replaceCityVariables(
            getString(R.string.registration_welcome_message),
            city
        )
        requireView().findViewById<TextView>(R.id.register_welcome_bottom_text).text = replaceCityVariables(
            getString(R.string.registration_welcome_message_bottom),
            city
        )
    }

    /**
     * Missing values become empty strings. For example, "Welcome to {city_name}" with the name
     * Springfield becomes "Welcome to Springfield", and with a null name becomes "Welcome to ".
     */
    private fun replaceCityVariables(textBefore: String, city: City): String {
        return textBefore
            .replace("{registration_fee}", city.registrationFee?.formattedAmount ?: "")
            .replace("{credit_amount}", city.creditAmount?.formattedAmount ?: "")
            .replace("{city_name}", city.name ?: "")
    }

    override fun onStepVerified() {
        // Store the selected city before the registration configuration is fetched.
        smasActivity()?.setCity(getSelectedCity(requireView().findViewById(R.id.register_welcome_city_chipGroup), requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup).checkedChipId))
        // Loading stays on until the asynchronous fetch reports back.
        setLoading(true)
        smasActivity()?.let {activity ->
            activity.fetchRegistrationConfiguration({
                // The stepper is rebuilt from the fetched configuration before nextOrComplete, so
                // the next step comes from the new layout.
                smasActivity()?.initRegisterStepperLayout(it)
                smasActivity()?.saveRegistrationConfiguration(it)
                nextOrComplete()
                setLoading(false)
            }, {
                onError(it)
            }
            )
        }
    }

    /**
     * Returning null reports no verification error, so the stepper always lets this step proceed.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }
}
