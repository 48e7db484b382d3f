/*
 * Defines compile-time string constants grouped in a singleton object, with a nested object
 * holding a second, separate group; there is no logic, shared state or required call order.
 */
package com.veltedor.cameraui

/**
 * Because every member is a const val, Kotlin inlines each string into the code that uses it at
 * compile time, so code compiled against an older value keeps it until that code is rebuilt.
 */
object Event {
    /**
     * Holds a separate set of keys kept apart from the top-level names, referenced as
     * Event.Params.PDF_COUNT and Event.Params.SECONDS_FROM_INSTALL.
     */
    object Params {
        const val PDF_COUNT = "pdf_count"
        const val SECONDS_FROM_INSTALL = "seconds_from_install"
    }

    /**
     * Strings in this group use a double underscore between segments; for example,
     * "settings__save_copy__on" splits into settings, save_copy and on.
     */
    const val SETTINGS_SET_FOLDER = "settings__set_folder"
    const val SETTINGS_SAVE_COPY_ON = "settings__save_copy__on"
    const val SETTINGS_SAVE_COPY_OFF = "settings__save_copy__off"
    const val SETTINGS_CLICK_SET_FOLDER = "settings__click_set_folder"
    const val SETTINGS_OPEN_LAST_DOCUMENT = "settings__open_last_document"
    /**
     * Several constant names here differ from their strings; PAID_DIALOG_SHOW holds
     * "show__opt__save_to_folder__its_paid", so search by the string value when matching a
     * recorded name.
     */
    const val PAID_DIALOG_SHOW = "show__opt__save_to_folder__its_paid"
    const val PAID_DIALOG_OK = "click__opt__save_to_folder__its_paid_ok"
    const val PAID_DIALOG_CANCEL = "click__opt__save_to_folder__its_paid_cancel"
    const val IN_APP_NO_INTERNET = "show__opt__save_to_folder__no_internet_text"
    const val IN_APP_NO_INTERNET_OK = "click__opt__save_to_folder__no_internet_ok"
    const val CLICK_TO_FOCUS = "click_to_focus"
    const val ORIENTATION_BUTTON_CLICK = "orientation_button_click"
    const val TAKE_PHOTO = "take_photo"
    const val SHARE_IMAGE = "share_image"
    const val SHARE_MULTIPLE_IMAGES = "share_multiple_images"
    const val SHOW_PDF_SHARE_SCREEN = "show__PDF_share_screen"
    const val OPEN_GALLERY = "open__gallery"
    const val CLICK_BUTTON_GALLERY = "click__button_gallery"
    const val SHARE_IMAGE_FROM_GALLERY = "share_image_gallery"
    const val OPEN_SETTINGS = "open__settings"
    const val ABOUT = "about"
    const val RATE_US = "rate_us"
    const val SHOW_OPT_BANNER_DOCX = "show__opt__banner_docx"
    const val CLICK_OPT_BANNER_DOCX = "click__opt__banner_docx"
    const val SHOW_OPT_BANNER_PDF_PRO = "show__opt__banner_pdf_pro"
    const val CLICK_OPT_BANNER_PDF_PRO = "click__opt__banner_pdf_pro"

    /**
     * Strings in this group use single underscores only, for example "rate_page1_show", unlike the
     * double-underscore group above.
     */
    const val RATE_PAGE1_SHOW = "rate_page1_show"
    const val RATE_PAGE1_GOOD_CLICK = "rate_page1_good_click"
    const val RATE_PAGE1_BAD_CLICK = "rate_page1_bad_click"
    const val RATE_NTF_SHOW = "rate_ntf_show"
    const val RATE_NTF_CLICK = "rate_ntf_click"
    const val RATE_NTF_GOOD_CLICK = "rate_ntf_good_click"
    const val RATE_NTF_BAD_CLICK = "rate_ntf_bad_click"
    const val RATE_NTF_SWIPE = "rate_ntf_swipe"
    const val RATE_PAGE2GOOD_SHOW = "rate_page2good_show"
    const val RATE_PAGE2GOOD_CLOSE_CLICK = "rate_page2good_close_click"
    const val RATE_PAGE2GOOD_GPLAY_CLICK = "rate_page2good_gplay_click"
    const val RATE_PAGE2BAD_SHOW = "rate_page2bad_show"
    const val RATE_PAGE2BAD_CLOSE_CLICK = "rate_page2bad_close_click"
    const val RATE_PAGE2BAD_SEND_CLICK = "rate_page2bad_send_click"
    /**
     * Its value is the short "text", with no rate_ prefix, unlike every other string in this
     * group.
     */
    const val RATE_RATE_PAGE2BAD_SEND_CLICK_TEXT = "text"
}
