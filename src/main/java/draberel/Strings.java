/*
 * Public static strings shared across the program: attribute names, message prefixes, file
 * extensions, a schema location and the names of value types. None of the fields are final, so any
 * class can reassign them while the program runs.
 */
package draberel;

public class Strings
{

  public static String countryAttribute = "country", emptyString = "", languageAttribute = "language", lookAndFeelAttribute = "lookandfeel", schemaLocationAttribute = "xsi:noNamespaceSchemaLocation", versionAttribute = "version", defaultName = "default", normalValue = "NORMAL";

  /**
   * This is held as a double, so the supported version is a number such as 1.0 rather than a
   * string like the other fields.
   */
  public static double supportedVersion = 1.0;

  /** Errors and informations */
  public static String
    badEndOfFile = "Bad end of file", invalidCloseTag = "Invalid close tag: ", couldNotCloseFile = "Coulnd't close file: ", couldNotOpenFile = "Couldn't open file: ", invalidCountry = "Invalid country: ", idNotFound = "ID not found: ", illegalCharacter = "Illegal character: ", illegalEscapeCharacter = "Illegal escape character: ", invalidBooleanValue = "Invalid boolean value: ", invalidId = "Invalid ID: ", invalidLanguage = "Invalid language: ", invalidLookAndFeel = "Invalid loolandfeel: ", missingEscapeCharacter = "Missing escape character", notPropertiesFile = "File isn't a properties file: ", notXmlFile = "File isn't a xml file: ", invalidSchemaLocation = "Invalid schema location: ", tagNotClosed = "Tag not closed: ", tagNotFound = "Tag not found: ", unprotectedFileWarning = "WARNING!!!: Using unprotected property file: ";
  /**
   * Like most of the messages above, it ends in a colon and a space so that a detail can be
   * appended.
   */
  public static String unexpectedToken = "Unexpected token: ";
  public static String invalidVersion = "Invalid version: ";
  public static String protectedExtension = ".prop";
  public static String unprotectedExtension = ".uprop";
  public static String schemaLocation = "http://www.gamepublisher.example/xml/clientproperties.xsd";
  /**
   * Value type names, plus the opening text of an XML declaration and the name of the properties
   * tag.
   */
  public static String arrayIntegerType = "ArrayInteger", arrayStringType = "ArrayString", booleanType = "Boolean", colorType = "Color", doubleType = "Double", fontType = "Font", imageType = "Image", integerType = "Integer", longType = "Long", pixelsType = "Pixels", pointType = "Point", rectangleType = "Rectangle", soundType = "Sound", stringType = "String", xmlHeader = "<?xml", propertiesTag = "Properties";

}
