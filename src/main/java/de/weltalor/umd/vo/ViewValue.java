package de.weltalor.umd.vo;

import android.widget.TextView;

/**
 * Pairs a TextView with an Integer value. The built object keeps the builder itself, so setters
 * called on that builder later also change every ViewValue built from it.
 */
public class ViewValue {

	/**
	 * Shared with the builder; the getters read its fields directly.
	 */
	private final ViewValueBuilder parts;
	
	private ViewValue(ViewValueBuilder parts) {
		super();
		this.parts=parts;
	}
	
	public TextView getView() {
		return parts.view;
	}
	
	public Integer getValue() {
		return parts.value;
	}
	
	public static final class ViewValueBuilder {
		
		private TextView view;
		private Integer value;
		
		public ViewValueBuilder setView(TextView view) {
			this.view = view;
			return this;
		}
		public ViewValueBuilder setValue(Integer value) {
			this.value = value;
			return this;
		}
		public ViewValue build() {
			return new ViewValue(this);
		}
	}

}
