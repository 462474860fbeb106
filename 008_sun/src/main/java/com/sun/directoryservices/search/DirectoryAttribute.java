package com.sun.directoryservices.search;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Attribute implementation which supports case sensitive and case insensitive attribute values.
 */
public class DirectoryAttribute extends BasicAttribute
{
   /**
    * Fixed so serialized forms stay compatible across builds.
    */
   private static final long serialVersionUID = 3506142898567518654L;
   protected boolean caseMatters;


   public DirectoryAttribute(String attrID, Object value, boolean caseMatters)
   {
      // The false flag makes value order insignificant when comparing attributes.
      super(attrID, value, false);
      this.caseMatters = caseMatters;
   }

   public DirectoryAttribute(Attribute source, boolean caseMatters) throws NamingException
   {
      super(source.getID(), false);
      this.caseMatters = caseMatters;

      if (source instanceof DirectoryAttribute)
      {
         // Another DirectoryAttribute's value list is shared, not copied, so changes to either
         // affect both.
         values = ((DirectoryAttribute) source).values;
      }
      else
      {
         // Values are copied one by one from other Attribute types; get may throw NamingException.
         for (int i = 0; i < source.size(); i++)
         {
            values.add(source.get(i));
         }
      }
   }

   /**
    * Returns true if the attribute contains the given value.
    * Performs a case insensitive compare for String values if the
    * attribute is configured to be case insensitive.
    *
    * @param attrVal value
    * @return true if attribute contains the value, otherwise false
    */
   @Override
   public boolean contains(Object attrVal)
   {
      // Non-String values and case-sensitive attributes fall back to exact matching.
      if (caseMatters || !(attrVal instanceof String))
      {
         return super.contains(attrVal);
      }
      else
      {
         return containsIgnoreCase((String) attrVal);
      }
   }

   /**
    * Returns true if the attribute contains the given String value, case-insensitive.
    *
    * @param attrVal value to match
    * @return true if the attribute contains the value, otherwise false
    */
   public boolean containsIgnoreCase(String attrVal)
   {
      // Check for a direct match
      if (values.contains(attrVal))
      {
         return true;
      }

      // Check each value for a possible case-insensitive match
      for (Object objVal : values)
      {
         // Non-String values are skipped because only strings have a case to ignore.
         if (objVal instanceof String && attrVal.equalsIgnoreCase((String) objVal))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * In addition to the BasicAttribute's equals, makes sure the other object is a
    * DirectoryAttribute with the same case sensitivity.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof DirectoryAttribute))
      {
         return false;
      }
      else
      {
         // Attributes with the same values but different case sensitivity are never equal.
         return caseMatters == ((DirectoryAttribute) obj).caseMatters && super.equals(obj);
      }
   }

   @Override
   public int hashCode()
   {
      // Case sensitivity is folded into the hash so it stays consistent with equals.
      return super.hashCode() + ("case=" + caseMatters).hashCode();
   }
}
