/*
 * Represents one cell of a spreadsheet header scheme as a typed tree node. The constructor decodes
 * the cell text into a key and a Type, and addChild checks which types may nest under which before
 * linking the child back to its parent. Later, getKey and getValue read a data row at the column
 * the node came from. When a node has no key of its own, getKey asks its parent for a fixed key or
 * for the parent's cell in the same row. linear flattens the tree in pre-order.
 */
package com.milevo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLSJSONSchemeNode {

	/**
	 * KEY nodes read their key from their own cell in each data row, while IGNORE nodes can never
	 * provide a key, even when named.
	 */
	public enum Type {
		PROPERTY,
		KEY,
		VALUE, // contains 0 child
		MAP, // contains N children
		ARRAY, // contains N children
		IGNORE,
	}

	private final static Logger LOGGER = LoggerFactory
			.getLogger(XLSJSONSchemeNode.class);

	/**
	 * Empty means the key must come from a data row rather than from the scheme text, which getKey
	 * and isKeyProvidable both test.
	 */
	private String key_ = "";

	private Type type_ = Type.PROPERTY;

	private XLSJSONSchemeNode parent_ = null;

	private LinkedList<XLSJSONSchemeNode> children_ = Lists.newLinkedList();

	/**
	 * Position of the scheme cell; data rows are read at this same column.
	 */
	private final int schemeCellNum_;

	private final int schemeRowNum_;

	private final Sheet sheet_;

	public XLSJSONSchemeNode(Sheet sheet, int schemeRowNum, int schemeCellNum,
			String arg) {
		schemeCellNum_ = schemeCellNum;
		schemeRowNum_ = schemeRowNum;
		sheet_ = sheet;

		if (!arg.contains("$")) {
			key_ = arg;
			type_ = Type.PROPERTY;
		} else {
			// The first token is the key and the last token the type, e.g. "items$[]" gives key
			// "items" and ARRAY, and "$key" gives an empty key and KEY; String.split drops
			// trailing empty tokens, so "a$" leaves only "a" and reaches the exception.
			String[] tokens = arg.split("\\$");
			key_ = tokens[0];

			switch (tokens[tokens.length - 1]) {
			case ("[]"): {
				type_ = Type.ARRAY;
				break;
			}
			case ("{}"): {
				type_ = Type.MAP;
				break;
			}
			case ("key"): {
				type_ = Type.KEY;
				break;
			}
			case ("value"): {
				type_ = Type.VALUE;
				break;
			}
			case ("^"): {
				type_ = Type.IGNORE;
				break;
			}
			default:
				throw new RuntimeException("unknown type of parser node");
			}
		}
	}

	public void addChild(XLSJSONSchemeNode child) {
		// Rejects nestings that cannot form key/value pairs: property or key children under an
		// array, key or property children under a key or property, value children under a map, and
		// any child at all under a value.
		switch (type_) {
		case ARRAY:
			if (child.getType() == Type.PROPERTY || child.getType() == Type.KEY)
				throw new RuntimeException("array's child must be unnamed one");
			break;
		case KEY:
			if ((child.getType() == Type.KEY)
					|| (child.getType() == Type.PROPERTY))
				throw new RuntimeException(
						"key, property is impossible to be child of key");
			break;
		case MAP:
			if (child.getType() == Type.VALUE)
				throw new RuntimeException(
						"value object is impossible to be child of map");
			break;
		case PROPERTY:
			if ((child.getType() == Type.KEY)
					|| (child.getType() == Type.PROPERTY))
				throw new RuntimeException(
						"key, property is impossible to be child of key");
			break;
		case VALUE:
			throw new RuntimeException("value object cannot have a child");
		case IGNORE:
			break;
		default:
			break;
		}

		// Linking happens only after the checks pass, so a rejected child is neither re-parented
		// nor attached.
		child.setParent(this);
		children_.add(child);
	}

	@JsonIgnore
	public int getCellNum() {
		return schemeCellNum_;
	}

	public List<XLSJSONSchemeNode> getChildren() {
		return children_;
	}

	@JsonIgnore
	public String getKey(Row row) {
		if (!key_.isEmpty())
			return key_;

		if (type_ == Type.KEY) {
			Cell cell = row.getCell(schemeCellNum_);
			if (cell == null) {
				return null;
			} else {
				return ExcelCellValueHelper.getCellValue(cell).toString();
			}
		}

		// At this point the node has no key and is not a KEY, so its key has to come from the
		// parent.
		if (parent_ == null || !parent_.isKeyProvidable()) {
			throw new UnsupportedOperationException(String.format(
					"cannot provide key, self = [%s], parent = [%s]", this,
					parent_));
		}

		// An unnamed parent supplies the text of its own column in this row, e.g. a value under an
		// unnamed KEY at column 3 takes the row's column-3 value as its key; a named parent just
		// returns its fixed key through getKey.
		if (parent_.key_.isEmpty()) {
			Cell cell = row.getCell(parent_.getCellNum());
			if (cell == null)
				return null;

			if (cell.getRowIndex() == 20 && cell.getColumnIndex() == 3) {
				LOGGER.debug("test");
			}

			// A null cell value gives a null key, the same as a missing cell.
			if (ExcelCellValueHelper.getCellValue(cell) == null) {
				return null;
			}

			return ExcelCellValueHelper.getCellValue(cell).toString();
		} else {
			return parent_.getKey(row);
		}
	}

	@JsonIgnore
	public XLSJSONSchemeNode getParent() {
		return parent_;
	}

	public int getSchemeRowNum() {
		return schemeRowNum_;
	}

	public Type getType() {
		return type_;
	}

	@JsonIgnore
	public Object getValue(Row row) {
		return ExcelCellValueHelper.getCellValue(row.getCell(schemeCellNum_));
	}

	@JsonIgnore
	public boolean isContainer() {
		return type_ == Type.ARRAY || type_ == Type.MAP;
	}

	@JsonIgnore
	public boolean isKeyProvidable() {
		return (type_ == Type.KEY || type_ == Type.PROPERTY || !key_.isEmpty())
				&& type_ != Type.IGNORE;
	}

	@JsonIgnore
	public boolean isRoot() {
		return parent_ == null;
	}

	public Set<XLSJSONSchemeNode> linear() {
		// The insertion-ordered set lists each node before its children, with siblings left to
		// right.
		Set<XLSJSONSchemeNode> results = Sets.newLinkedHashSet();
		results.add(this);
		for (XLSJSONSchemeNode child : children_) {
			results.addAll(child.linear());
		}

		return results;
	}

	protected void setParent(XLSJSONSchemeNode parent) {
		parent_ = parent;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Adds one dash per row index above 1, e.g. row index 3 gives "--".
		for (int i = 1; i < getSchemeRowNum(); i++) {
			builder.append("-");
		}

		return builder.append("XLSJSONSchemeNode [type=" + type_ + "]")
				.toString();
	}

}
