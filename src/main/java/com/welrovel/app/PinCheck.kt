package com.welrovel.app

/**
 * Ergebnis einer Eltern-PIN-Prüfung.
 *
 * @property Success PIN korrekt.
 * @property Wrong Falsche PIN, mit verbleibenden Versuchen.
 * @property Locked Sperre aktiv, mit Restsekunden.
 */
internal sealed interface PinCheck {
    /**
     * A when over PinCheck must cover all three cases.
     */
    data object Success : PinCheck
    data class Wrong(val attemptsLeft: Int) : PinCheck
    data class Locked(val seconds: Int) : PinCheck
}
