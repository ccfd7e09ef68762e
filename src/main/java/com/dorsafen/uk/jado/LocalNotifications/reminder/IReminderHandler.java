/*
 * Declares the reminder operations a platform handler must supply: schedule one reminder for an
 * event at a start time, cancel one by event id, or cancel in bulk.
 */
package com.dorsafen.uk.jado.LocalNotifications.reminder;

/**
 * Interface to implement Platform specific reminder handling
 */
public interface IReminderHandler {
    void setReminder(final String title, final String text, final String eventId, final String imageUrl, long startTime);
    void cancelReminder(String eventId);
    void cancelAllReminders(long startTime);
    void cancelAllReminders();
}
