package hu.dalrotix.foxplay.ui

/**
 * Toggles the parental lock. Enabling requires a 4-digit PIN, which is stored;
 * disabling requires the stored PIN.
 */
internal suspend fun AppViewModel.setParental(enable: Boolean, pin: String, onResult: (Boolean) -> Unit) {
    if (enable) {
        // isDigit accepts any Unicode digit, not only 0-9.
        if (pin.length != 4 || !pin.all { it.isDigit() }) { onResult(false); return }
        prefs.setParentalPin(pin)
        prefs.setParentalOn(true)
        onResult(true)
    } else {
        // Disabling only checks equality with the stored PIN, not the 4-digit format.
        if (pin != prefs.parentalPin()) {
            onResult(false)
        } else {
            prefs.setParentalOn(false)
            onResult(true)
        }
    }
}
