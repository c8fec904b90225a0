package com.tormelin.moboshort

/**
 * The Sensors Analytics identifiers of the app's pages, elements and modules, as the page_id /
 * page_name (element_id / element_name ...) pairs that tracking reports. Each name the screens
 * use gives one fixed Event; a name read both as a property and as a function gives the same
 * Event both ways, and names the screens use for the same page or element share one Event.
 *
 * The ids are this app's own stable numbering (pages 1xxx, elements and modules 2xxx, ad and
 * operation positions 3xxx); the names are the identifiers in snake case.
 */
object SAEvent {

    private val HOME_PAGE = Event("home_page", "1000")
    private val FOR_YOU_PAGE = Event("for_you_page", "1001")
    private val SERIES_STORE_PAGE = Event("series_store_page", "1002")
    private val SERIES_SHELF_PAGE = Event("series_shelf_page", "1003")
    private val USER_CENTER_PAGE = Event("user_center_page", "1004")
    private val PLAY_VIDEO_PAGE = Event("play_video_page", "1005")
    private val BONUS_CENTER_PAGE = Event("bonus_center_page", "1006")
    private val SPLASH_PAGE = Event("splash_page", "1007")
    private val MY_COMMENT_PAGE = Event("my_comment_page", "1008")
    private val EXTRA_TASK_PAGE = Event("extra_task_page", "1009")
    private val EXTRA_TASK_AD_PAGE = Event("extra_task_ad_page", "1010")
    private val PAGE = Event("page", "1011")
    private val PAGE_EVENT = Event("page_event", "1012")
    private val PAGE_INFO = Event("page_info", "1013")
    private val PAGE_NAME = Event("page_name", "1014")

    private val SEARCH_ELEMENT = Event("search_element", "2000")
    private val BONUS_CENTER_ELEMENT = Event("bonus_center_element", "2001")
    private val ELEMENT = Event("element", "2002")
    private val ELEMENT_EVENT = Event("element_event", "2003")
    private val ELEMENT_INFO = Event("element_info", "2004")
    private val MODULE_EVENT = Event("module_event", "2005")
    private val SECONDARY_EVENT = Event("secondary_event", "2006")
    private val CLICK_EVENT = Event("click_event", "2007")
    private val PLAY_EVENT = Event("play_event", "2008")
    private val PLAY_SOURCE_EVENT = Event("play_source_event", "2009")
    private val PAGE_SOURCE = Event("page_source", "2010")
    private val MY_COMMENT_SECTION = Event("my_comment_section", "2011")
    private val END_RECOMMEND_WIDGET = Event("end_recommend_widget", "2012")
    private val FLOAT_ACTIVITY_WIDGET = Event("float_activity_widget", "2013")
    private val LAUNCH_EVENT = Event("launch_event", "2014")
    private val EXTRA_TASK_WATCH_ACTION = Event("extra_task_watch_action", "2015")

    private val POSITION_INFO = Event("position_info", "3000")
    private val SOURCE_INFO = Event("source_info", "3001")

    // pages
    fun homePage() = HOME_PAGE
    fun forYouPage() = FOR_YOU_PAGE
    fun primaryEvent() = FOR_YOU_PAGE
    fun seriesStorePage() = SERIES_STORE_PAGE
    fun seriesStoreEvent() = SERIES_STORE_PAGE
    fun getSourceEvent() = SERIES_STORE_PAGE
    fun seriesShelfPage() = SERIES_SHELF_PAGE
    fun userCenterPage() = USER_CENTER_PAGE
    val playVideoPage = PLAY_VIDEO_PAGE
    val playPage = PLAY_VIDEO_PAGE
    fun currentEvent() = BONUS_CENTER_PAGE
    val currentPage = SPLASH_PAGE
    fun myCommentPage() = MY_COMMENT_PAGE
    fun extraTaskPage() = EXTRA_TASK_PAGE
    fun extraTaskAdPage() = EXTRA_TASK_AD_PAGE
    val page = PAGE
    fun page() = PAGE
    val pageEvent = PAGE_EVENT
    fun pageEvent() = PAGE_EVENT
    val pageInfo = PAGE_INFO
    fun pageInfo() = PAGE_INFO
    fun pageName() = PAGE_NAME

    // elements and modules
    fun searchElement() = SEARCH_ELEMENT
    fun searchEntryEvent() = SEARCH_ELEMENT
    fun bonusCenterElement() = BONUS_CENTER_ELEMENT
    fun bonusCenterEntryEvent() = BONUS_CENTER_ELEMENT
    val element = ELEMENT
    fun element() = ELEMENT
    fun elementEvent() = ELEMENT_EVENT
    fun elementInfo() = ELEMENT_INFO
    val moduleEvent = MODULE_EVENT
    fun moduleEvent() = MODULE_EVENT
    fun secondaryEvent() = SECONDARY_EVENT
    fun getClickEvent() = CLICK_EVENT
    val playEvent = PLAY_EVENT
    fun playEvent() = PLAY_EVENT
    val playSourceEvent = PLAY_SOURCE_EVENT
    fun pageSource() = PAGE_SOURCE
    fun myCommentSection() = MY_COMMENT_SECTION
    val endRecommendWidget = END_RECOMMEND_WIDGET
    val floatActivityWidget = FLOAT_ACTIVITY_WIDGET
    fun launchEvent() = LAUNCH_EVENT
    fun extraTaskWatchAction() = EXTRA_TASK_WATCH_ACTION

    // ad and operation positions
    val positionInfo = POSITION_INFO
    val sourceInfo = SOURCE_INFO
}
