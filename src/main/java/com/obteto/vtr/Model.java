/*
 * Plain data holders with public fields and no behaviour. Most strings default to empty, and the
 * skype, viber, whatsapp and unread flags default to the string "0", so callers can read or
 * compare them without null checks.
 */
package com.obteto.vtr;

public  class Model {

	public static class Searches{
		
		public String hird_id = "";
		public String search_name = "";
		public String search_tel = "";
		public String idopont_megerosites = "";
		/**
		 * Unlike the string extra with the same name in ConfirmActivity, this is an int that
		 * starts at 0.
		 */
		public int vtr_ajanlastol = 0;
		public boolean expand = false;
		public String online = "";
		public String link = "";
		public String age = ""; 
		public String address = "";
		public String skype = "0";
		public String skypename = "";
		public String viber = "0";
		public String whatsapp = "0";
		public String maxdate = "";
		public String telformatted = "";
		public String img = "";  
	}
	
	public static class VtrItem{
		
		public String id = "", chatid = "", user_id = "", hird_id = "", online = "", 
				date = "", length = "", date_added = "", date_lemondva = "", updated = "", 
				status = "", ottvolt = "", vendegszerint_ottvolt = "", bunti ="", besz_id ="", 
				nemirok = "", o_status = "", ajanlasok = "", vtrid = "", hirdetoname = "", 
				becenev = "", link = "", telformatted = "", utoljara_active = "", utolso_eszkoz ="", 
				age = "", address = "", skype = "0", skypename = "", viber = "0", whatsapp = "0", 
				unread = "0", img = "";
		
		/**
		 * Unlike the other fields, this defaults to 2, not zero or empty.
		 */
		public int list = 2;
		
		public boolean sended = false;
	}
	
	public static class Hirdeto{
		
		/**
		 * h is the only field in these classes that is left null rather than given a default.
		 */
		public String mid = "", uid = "", date = "", becenev = "", status = "", elmult = "", h;
		
		public boolean sended = false;
	}
	
	public static class User{
		
		/**
		 * The numeric fields start at 0 and the text fields start empty, so an unfilled User never
		 * holds nulls.
		 */
		public int id = 0, ajanlasok = 0, rang = 0;
		
		public String becenev = "", avatar = "", ranghtml = "";
	}
}
