package org.sydavia.utils.imdb;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// must be visible at runtime, ImdbServiceDefinition looks it up by reflection
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnlyMethod {
}
