package org.kp.consumer.remotepatientmonitoring.model

/**
 * A content row of the reading instruction list.
 */
class ContentItem : ListItem()
