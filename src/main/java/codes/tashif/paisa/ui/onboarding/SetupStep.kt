/*
 * Names the onboarding setup steps, in declared order from welcome to done.
 */
package codes.tashif.paisa.ui.onboarding

internal enum class SetupStep { WELCOME, CURRENCY, LOOK, SMS, DONE }
