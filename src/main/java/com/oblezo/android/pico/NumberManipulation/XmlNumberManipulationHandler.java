/*
 * Builds a NumberManipulationObject from an XML rules document while a SAX parser streams it, and
 * stores the result in NumberManipulationManager's static field when the document ends. On each
 * start tag, getElementType turns the element name into an ElementType. For address_book, dialer
 * and rule it also uses the innermost open element. The type is then pushed onto
 * currentElementList, and saveElement copies the element's attributes into the matching branch of
 * the object. endElement pops the stack, so the same name can resolve differently depending on
 * where it sits. Because dz attaches to the most recent cnl, a cnl must come before its dz
 * elements in the document.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import static com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationHandler.ElementValue.*;

public class XmlNumberManipulationHandler extends DefaultHandler {
    /**
     * Log tag for the exceptions caught in saveElement.
     */
    private static final String TAG = "XmlNumberManipulationHandler";
    // Open elements, innermost first
    private List<ElementType> currentElementList = new ArrayList<>();
    /**
     * Created once with the handler and never reset, so a handler serves a single parse; a second
     * parse through the same instance would append to the same rule lists.
     */
    private NumberManipulationObject numberManipulationObject = new NumberManipulationObject();

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // The parsed object reaches the manager only here, after the last SAX callback, so the
        // manager's field is not touched while parsing is in progress.
        NumberManipulationManager.numberManipulationObject = numberManipulationObject;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Must run before the push below, because getElementType reads the stack top as the parent
        // of this element.
        ElementType currentElement = getElementType(localName);
        // Every element is pushed, including unrecognised ones typed OTHER, so each endElement pop
        // matches its own start tag and the stack depth always equals the nesting depth.
        currentElementList.add(0, currentElement);
        // Container and OTHER elements fall through saveElement without storing anything; only the
        // root, cnls, cnl, dz and the rule types carry data.
        saveElement(currentElement, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // getElementType never returns null, so the top entry is always the element now closing
        // and is popped here.
        if (currentElementList.get(0) != null) {
            currentElementList.remove(0);
        }
        for (ElementType elementType : currentElementList) {}
    }

    /**
     * Copies one element's attributes into numberManipulationObject according to its resolved
     * type. Any exception is caught and logged, and parsing continues, so a bad element is skipped
     * rather than failing the document. Fields assigned before the throw stay assigned. Example: a
     * rule whose order attribute is missing makes Integer.valueOf(null) throw
     * NumberFormatException before the Rule is added, so that rule is dropped entirely.
     */
    private void saveElement(ElementType elType, Attributes attributes) {
        try {
            // elType is never null here; types with no case (OTHER, EXCEPTIONS, the stage,
            // domestic, address book and dialer containers) store nothing.
            switch (elType) {
                case NUMBER_MANIPULATIONS:
                    // The version attribute is required in practice: if it is absent or not
                    // numeric, the throw also skips the two boolean settings below, which keep
                    // whatever default the object holds.
                    numberManipulationObject.version = Integer.valueOf(attributes.getValue(TAG_VERSION.getValue()));
                    // Boolean.valueOf yields true only for "true" in any letter case; a missing
                    // attribute or any other text gives false.
                    numberManipulationObject.settingsVisible = Boolean.valueOf(attributes.getValue(TAG_SETTING_VISIBLE.getValue()));
                    numberManipulationObject.enabledByDefault = Boolean.valueOf(attributes.getValue(TAG_ENABLED_BY_DEFAULT.getValue()));
                    break;
                case NUMBER_MANIPULATIONS_CNLS:
                    // Attributes.getValue returns null for an absent attribute, so a missing
                    // country_code or cnl_position is stored as null rather than rejected.
                    numberManipulationObject.cnls.countryCode = attributes.getValue(TAG_COUNTRY_CODE.getValue());
                    numberManipulationObject.cnls.cnlPosition = attributes.getValue(TAG_CNL_POSITION.getValue());
                    break;
                case NUMBER_MANIPULATIONS_CNLS_CNL:
                    NumberManipulationObject.CountryCode countryCode = new NumberManipulationObject.CountryCode();
                    countryCode.prefix = attributes.getValue(TAG_PREFIX.getValue());
                    // Inserted at index 0 so that cnlList keeps the most recent cnl first, which
                    // the dz case relies on. Example: cnl A, dz 1, cnl B, dz 2 gives cnlList [B,
                    // A], with dz 1 stored under A and dz 2 under B.
                    numberManipulationObject.cnls.cnlList.add(0, countryCode);
                    break;
                case NUMBER_MANIPULATIONS_CNLS_CNL_DZ:
                    NumberManipulationObject.DomesticZone domesticZone = new NumberManipulationObject.DomesticZone();
                    domesticZone.regex = attributes.getValue(TAG_REGEX.getValue());
                    domesticZone.name = attributes.getValue(TAG_NAME.getValue());
                    domesticZone.prefixes = attributes.getValue(TAG_PREFIXES.getValue());
                    // Attaches to whatever cnl was opened last, not to a checked parent. A dz
                    // before any cnl makes get(0) throw on the empty list, and that dz is logged
                    // and skipped.
                    numberManipulationObject.cnls.cnlList.get(0).dzs.add(domesticZone);
                    break;
                // Exception rules keep only their regex; they are appended in document order.
                case NUMBER_MANIPULATIONS_EXCEPTIONS_RULE:
                    NumberManipulationObject.RegRule regRule = new NumberManipulationObject.RegRule();
                    regRule.regex = attributes.getValue(TAG_REGEX.getValue());
                    numberManipulationObject.exceptions.rules.add(regRule);
                    break;
                // Each rule case below follows the same steps: order is parsed first, then the
                // four pattern/action strings are read, and the rule is appended to its list in
                // document order. The order value is only stored here; nothing in this handler
                // sorts by it.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE:
                    NumberManipulationObject.Rule stage0Rule = new NumberManipulationObject.Rule();
                    stage0Rule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    stage0Rule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    stage0Rule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    stage0Rule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    stage0Rule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.stageZero.rules.add(stage0Rule);
                    break;
                // Reached only for a rule directly inside preparsing.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE:
                    NumberManipulationObject.Rule prepareRule = new NumberManipulationObject.Rule();
                    prepareRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    prepareRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    prepareRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    prepareRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    prepareRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.preparsing.rules.add(prepareRule);
                    break;
                // Reached only for a rule directly inside on-parsing-failure.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE:
                    NumberManipulationObject.Rule rule = new NumberManipulationObject.Rule();
                    rule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    rule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    rule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    rule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    rule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.preparsingFailure.rules.add(rule);
                    break;
                // Reached for a rule inside address_book when that address_book is inside
                // domestic; the same nesting rule picks each of the five cases that follow.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule domesticAddressBookRule = new NumberManipulationObject.Rule();
                    domesticAddressBookRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    domesticAddressBookRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    domesticAddressBookRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    domesticAddressBookRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    domesticAddressBookRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.domestic.addressBook.rules.add(domesticAddressBookRule);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE:
                    NumberManipulationObject.Rule domesticDialerRule = new NumberManipulationObject.Rule();
                    domesticDialerRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    domesticDialerRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    domesticDialerRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    domesticDialerRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    domesticDialerRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.domestic.dialer.rules.add(domesticDialerRule);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule nonDomesticAddressRule = new NumberManipulationObject.Rule();
                    nonDomesticAddressRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    nonDomesticAddressRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    nonDomesticAddressRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    nonDomesticAddressRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    nonDomesticAddressRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.nonDomestic.addressBook.rules.add(nonDomesticAddressRule);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE:
                    NumberManipulationObject.Rule nonDomesticDialerRule = new NumberManipulationObject.Rule();
                    nonDomesticDialerRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    nonDomesticDialerRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    nonDomesticDialerRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    nonDomesticDialerRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    nonDomesticDialerRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.nonDomestic.dialer.rules.add(nonDomesticDialerRule);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule internationalAddressBookRule = new NumberManipulationObject.Rule();
                    internationalAddressBookRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    internationalAddressBookRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    internationalAddressBookRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    internationalAddressBookRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    internationalAddressBookRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.international.addressBook.rules.add(internationalAddressBookRule);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE:
                    NumberManipulationObject.Rule internationalDialerRule = new NumberManipulationObject.Rule();
                    internationalDialerRule.order = Integer.valueOf(attributes.getValue(TAG_ORDER.getValue()));
                    internationalDialerRule.sourcePattern = attributes.getValue(TAG_SOURCE_PATTERN.getValue());
                    internationalDialerRule.pattern = attributes.getValue(TAG_PATTERN.getValue());
                    internationalDialerRule.sourceAction = attributes.getValue(TAG_SOURCE_ACTION.getValue());
                    internationalDialerRule.action = attributes.getValue(TAG_ACTION.getValue());
                    numberManipulationObject.manipulationRules.international.dialer.rules.add(internationalDialerRule);
                    break;
            }
        } catch (Exception e) {
            // Only the exception's string form is logged; the element name is not included, so the
            // log line does not identify which element failed.
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Resolves an element's type from its local name and, for context-dependent names, from the
     * parent on the stack top. With a parser that does not process namespaces, SAX passes an empty
     * localName, which matches TAG_OTHER, so every element would become OTHER and nothing would be
     * stored. Example: international, dialer, rule resolve to INTERNATIONAL, INTERNATIONAL_DIALER,
     * then INTERNATIONAL_DIALER_RULE. A rule placed directly under domestic has no matching parent
     * and becomes OTHER.
     */
    private ElementType getElementType(String localName) {
        ElementType currentTag = null;
        // The stack is empty only for the root element, leaving currentTag null so
        // context-dependent names at the root resolve to OTHER.
        if (currentElementList.size() > 0) {
            currentTag = currentElementList.get(0);
        }
        ElementTag tag = ElementTag.findValue(localName);
        // tag is never null because findValue falls back to TAG_OTHER. Names up to
        // TAG_INTERNATIONAL map the same way wherever they appear; their parent is not checked.
        switch (tag) {
            case TAG_NUMBER_MANIPULATIONS:
                return ElementType.NUMBER_MANIPULATIONS;
            case TAG_CNLS:
                return ElementType.NUMBER_MANIPULATIONS_CNLS;
            case TAG_CNL:
                return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL;
            case TAG_DZ:
                return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL_DZ;
            case TAG_EXCEPTIONS:
                return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS;
            case TAG_MANIPULATION_RULES:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES;
            case TAG_STAGE_0:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0;
            case TAG_PREPARSING:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING;
            case TAG_PARSING_FAILURE:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE;
            case TAG_DOMESTIC:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC;
            case TAG_NON_DOMESTIC:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC;
            case TAG_INTERNATIONAL:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL;
            case TAG_ADDRESS_BOOK:
                if (currentTag != null) {
                    if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK;
                    }
                }
                // An address_book outside domestic, non_domestic or international falls through to
                // OTHER, and every rule inside it then also resolves to OTHER.
                break;
            case TAG_DIALER:
                if (currentTag != null) {
                    if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER;
                    }
                }
                // Same fallback for a dialer with an unexpected parent.
                break;

            // A rule's type depends on its immediate parent only, so a rule nested one level
            // deeper, such as inside an unknown wrapper element, resolves to OTHER.
            case TAG_RULE:
                if (currentTag != null) {
                    if (currentTag == ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS) {
                        return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE;
                    } else if (currentTag == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER) {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE;
                    }
                }
                break;
        }
        // Reached for unknown names, the empty TAG_OTHER name, and context-dependent names whose
        // parent does not match.
        return ElementType.OTHER;
    }


    /**
     * One constant per recognised position in the document; the name spells the chain of enclosing
     * elements, and OTHER marks anything this handler ignores.
     */
    public enum ElementType {
        NUMBER_MANIPULATIONS,
        NUMBER_MANIPULATIONS_CNLS,
        NUMBER_MANIPULATIONS_CNLS_CNL,
        NUMBER_MANIPULATIONS_CNLS_CNL_DZ,
        NUMBER_MANIPULATIONS_EXCEPTIONS,
        NUMBER_MANIPULATIONS_EXCEPTIONS_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE,
        OTHER
    }

    /**
     * Attribute names read by saveElement through the static import and getValue.
     */
    public enum ElementValue {
        TAG_VERSION("version"),
        TAG_SETTING_VISIBLE("setting_visible"),
        TAG_ENABLED_BY_DEFAULT("enabled_by_default"),
        TAG_COUNTRY_CODE("country_code"),
        TAG_CNL_POSITION("cnl_position"),
        TAG_PREFIX("prefix"),
        TAG_REGEX("regex"),
        TAG_SOURCE("source"),
        TAG_PREPARE_RULE("prepare_rule"),
        TAG_ORDER("order"),
        TAG_SOURCE_PATTERN("source_pattern"),
        TAG_PATTERN("pattern"),
        TAG_SOURCE_ACTION("source_action"),
        TAG_ACTION("action"),
        TAG_PREFIXES("prefixes"),
        TAG_NAME("name"),
        TAG_OTHER("");
        private final String value;

        ElementValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear, case-sensitive scan that returns the first constant whose text equals the
         * argument, else TAG_OTHER. A null argument matches no constant, because equals(null) is
         * false, and also yields TAG_OTHER.
         */
        public static ElementValue findValue(String value) {
            for (ElementValue valueEl : ElementValue.values()) {
                if (valueEl.value.equals(value)) {
                    return valueEl;
                }
            }
            return TAG_OTHER;
        }
    }

    /**
     * Element names matched exactly against the local name. on-parsing-failure uses hyphens while
     * the other names use underscores, so the document must spell each name exactly as written
     * here.
     */
    public enum ElementTag {
        TAG_NUMBER_MANIPULATIONS("number_manipulations"),
        TAG_CNLS("cnls"),
        TAG_CNL("cnl"),
        TAG_DZ("dz"),
        TAG_EXCEPTIONS("exceptions"),
        TAG_RULE("rule"),
        TAG_MANIPULATION_RULES("manipulation_rules"),
        TAG_STAGE_0("stage_0"),
        TAG_PREPARSING("preparsing"),
        TAG_PARSING_FAILURE("on-parsing-failure"),
        TAG_DOMESTIC("domestic"),
        TAG_ADDRESS_BOOK("address_book"),
        TAG_DIALER("dialer"),
        TAG_NON_DOMESTIC("non_domestic"),
        TAG_INTERNATIONAL("international"),
        TAG_OTHER("");

        private final String value;

        ElementTag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Works the same way as ElementValue.findValue; an unknown or empty name yields TAG_OTHER,
         * which getElementType turns into ElementType.OTHER.
         */
        public static ElementTag findValue(String value) {
            for (ElementTag valueEl : ElementTag.values()) {
                if (valueEl.value.equals(value)) {
                    return valueEl;
                }
            }
            return TAG_OTHER;
        }
    }

}
