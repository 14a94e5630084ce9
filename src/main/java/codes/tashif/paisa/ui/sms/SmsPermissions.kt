package codes.tashif.paisa.ui.sms

/** The SMS import permissions as the screen shows them, and a way to ask for the missing ones. */
interface SmsPermissions {
    val hasReadSms: Boolean
    val hasReceiveSms: Boolean
    val hasNotifications: Boolean

    fun request()
}
