package com.zaltetia

import android.service.notification.NotificationListenerService

/**
 * Service that exists solely to give the process the notification-listener
 * privilege, which Android uses to gate MediaSession (now-playing) access. It does not
 * read notifications. Requires the notification access grant to activate.
 */
class NowPlayingListener : NotificationListenerService()
