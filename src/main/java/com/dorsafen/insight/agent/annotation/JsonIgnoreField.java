package com.dorsafen.insight.agent.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * In contrary to transient, this annotation will be used to explicitly ignore a field while building the Json
 * from an JsonEntity object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonIgnoreField {
}
