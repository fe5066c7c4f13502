/*
 * Kinds of field record or request, each paired with a human-readable title for display.
 */
package org.obvivio.field.data

enum class RecordKind(val title: String) {
    /**
     * CLASS_EVENT and EVIDENCE both carry the title Class evidence, so a title does not identify a
     * single kind.
     */
    PARTICIPANT("Participant"), ATTENDANCE("Attendance"), TOPICS("Topics taught"), FEEDBACK("Feedback"),
    LOCATION("Training location"), CLASS_EVENT("Class evidence"), CLASS_START("Start class"),
    CLASS_END("End class"), EVIDENCE("Class evidence"), PARTICIPANT_IMPORT("Participant import"),
    ATTENDANCE_IMPORT("Attendance import"), COMPLETE_CLASS("Complete class"),
    COMPLETE_BATCH("Complete batch"), SET_CLASS_DATE("Class date"),
    PARTICIPANT_DELETE("Delete participant"), RESCHEDULE_CLASS("Reschedule classes"),
    SET_EXTERNAL_BATCH_CODE("External batch code"), SUPPORT_TICKET("Support ticket"),
    SUPPORT_REPLY("Support reply"), PROGRAM_PROPOSAL("Programme proposal"),
    SCHEME_REGISTRATION("Scheme registration"), SCHEME_DELETE("Delete registration"),
    MEDIA_DELETE("Delete class media"),
}
