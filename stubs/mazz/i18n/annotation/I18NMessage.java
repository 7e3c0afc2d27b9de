// Stand-in for the i18nlog library's annotation, which no registry serves: it names the
// default (English) text of a message key that a constant holds.
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface I18NMessage {
	String value();
}
