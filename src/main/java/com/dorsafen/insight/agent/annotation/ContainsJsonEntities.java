package com.dorsafen.insight.agent.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * When applied to a list attribute declaration, it indicates that implementers of the trait JsonEntity
 * are listed. The transformation to JSON will then iterate through all entities and transform them into JSON.
 * Otherwise, the attributes of the list will be transformed directly to JSON, which may lead to unwanted format
 * for the Json produced.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ContainsJsonEntities {
}
