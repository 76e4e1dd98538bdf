/*
 * A modal dialog that collects an exam, a modality, a date, a time and a number of minutes for a
 * calendar block. OK runs confirm, which parses the start and checks the fields, and only then
 * sets m_success and closes; Cancel closes with m_success still false. getData reads the fields
 * and the m_start that confirm stored, so its result is usable only once m_success is true.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;
import com.hs.erad.model.ModalityInterface;
import com.hs.util.DateTimeUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog that reserves calendar time for an exam: a block on a modality, at a date and time,
 * for some minutes. The date starts as the calendar's selected date.
 */
public class BlockNewPanel extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** True when the user confirmed a valid block. */
	boolean m_success;

	private final JComboBox<Exam> m_exam;
	private final JComboBox<ModalityInterface> m_modality;
	private final JTextField m_date;
	private final JTextField m_time = new JTextField("08:00");
	private final JTextField m_duration = new JTextField("60");
	private long m_start;

	public BlockNewPanel(List<Exam> exams)
	{
		// A null owner with modal set to true makes setVisible(true) block the calling code until
		// confirm or Cancel disposes the dialog.
		super((Frame) null, true);
		m_exam = new JComboBox<Exam>(exams.toArray(new Exam[0]));
		m_modality = new JComboBox<ModalityInterface>(DBModel.getInstance().getModalities().toArray(new ModalityInterface[0]));
		// A calendar day of -1 means no day was chosen yet, so the date field then starts at the
		// current time.
		long date = DBModel.getCalendarDay() == -1 ? System.currentTimeMillis()
				: DateTimeUtilities.getDate(DBModel.getCalendarYear(), DBModel.getCalendarMonth(), DBModel.getCalendarDay());
		m_date = new JTextField(DateTimeUtilities.format(date, "yyyy-MM-dd"));
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String[] labels = { "Exam", "Modality", "Date (yyyy-mm-dd)", "Time (hh:mm)", "Minutes" };
		// The label and editor arrays pair up by index, and GridLayout(0, 2) fills each row with
		// one label and its editor, so a new field needs an entry in both arrays.
		Component[] editors = { m_exam, m_modality, m_date, m_time, m_duration };
		for (int i = 0; i < labels.length; i++)
		{
			fields.add(new JLabel(labels[i]));
			fields.add(editors[i]);
		}
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> confirm());
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
	}

	private void confirm()
	{
		try
		{
			// The date and time texts are joined with a space and given seconds, so the default
			// time 08:00 is parsed as 08:00:00; a malformed text raises ParseException.
			m_start = DateTimeUtilities.parseDateTime(m_date.getText().trim() + " " + m_time.getText().trim() + ":00").getTime();
			// A missing selection or a minute count of zero or less becomes a
			// NumberFormatException, so it shares the catch with non-numeric minutes; in each case
			// the message is shown, m_success stays false and the dialog stays open.
			if (m_exam.getSelectedItem() == null || m_modality.getSelectedItem() == null || Integer.parseInt(m_duration.getText().trim()) <= 0)
			{
				throw new NumberFormatException();
			}
			m_success = true;
			dispose();
		}
		catch (ParseException | NumberFormatException e)
		{
			JOptionPane.showMessageDialog(this, "Please choose an exam and a modality and give a valid date, time and number of minutes.");
		}
	}

	/**
	 * The block's request parameters: devprocID (the exam), the modality's facility and room,
	 * the start time and the minutes.
	 */
	public Map<String, Object> getData()
	{
		ModalityInterface modality = (ModalityInterface) m_modality.getSelectedItem();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("devprocID", ((Exam) m_exam.getSelectedItem()).getId());
		data.put("cFacility", modality.getFacilityId());
		data.put("cRoom", modality.getRoom());
		data.put("cTime", m_start);
		// Minutes go out as the trimmed text that confirm checked, not as a parsed number.
		data.put("cDuration", m_duration.getText().trim());
		return data;
	}
}
