package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * An entry of the job choices ("job_list"); no field is read by the app.
 */
public class Job implements Serializable {
}
