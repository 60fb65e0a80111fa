/*
 * Supplies the model data for the tag pages. show() puts a date, a number, a flag, three Items and
 * an HTML string in the model. form() adds a default name, two cities and a fruit map, and
 * submit() answers with a JSON string. The LinkedHashMap keeps the fruits in a, b, c order, which
 * the checkbox ids fruit-0 to fruit-2 follow.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.emvc.ActionSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Actions of the tag test application (tags/emvc.xml).
 */
public class TagActions extends ActionSupport {

	public static class Item {
		private int id;
		private String name;

		public Item(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public String show() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the date renders as plain 2024-03-05.
		c.clear();
		c.set(2024, Calendar.MARCH, 5);
		addModelObject("date", c.getTime());
		addModelObject("amount", 12345.678);
		addModelObject("flag", Boolean.TRUE);
		List<Item> users = new ArrayList<Item>();
		users.add(new Item(1, "ann"));
		users.add(new Item(2, "bob"));
		users.add(new Item(3, "cid"));
		addModelObject("users", users);
		addModelObject("text", "<b>bold</b>");
		return SUCCESS;
	}

	public String form() {
		addModelObject("defaultName", "nobody");
		List<Item> cities = new ArrayList<Item>();
		cities.add(new Item(1, "Beijing"));
		cities.add(new Item(2, "Shanghai"));
		addModelObject("cities", cities);
		Map<String, String> fruits = new LinkedHashMap<String, String>();
		fruits.put("a", "Apple");
		fruits.put("b", "Banana");
		fruits.put("c", "Cherry");
		addModelObject("fruits", fruits);
		return SUCCESS;
	}

	public String submit() {
		setJsonModel("\"accepted\"");
		return JSON;
	}
}
