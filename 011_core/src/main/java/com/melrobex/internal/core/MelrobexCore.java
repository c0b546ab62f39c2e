/*
 * Gives Melrobex code one static route to the default database accessor.
 */
package com.melrobex.internal.core;

import com.melrobex.internal.core.db.MelrobexDBAccessor;

public class MelrobexCore {
	public static MelrobexDBAccessor getMelrobexDBAccessor() {
		return MelrobexDBAccessor.getDefault();
	}
}
