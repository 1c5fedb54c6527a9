/*
 * Shows a fixed-size, non-resizable Swing window centred on screen with one message label and one
 * button. The constructor takes three strings in order: window title, label text and button text.
 * Clicking the button or closing the window disposes the frame and ends the JVM with exit status
 * 1.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class UpgradeCheckUI extends JFrame
{

    private static final long serialVersionUID = 1L;
    private JButton jButton1;
    private JLabel jLabel1;

    /** Creates the upgrade check window: title, message and button text. */
    public UpgradeCheckUI(String... data)
    {
        // The components must be created first, because the fields stay null until then.
        initComponents();

        // The data array needs at least three elements, or this throws
        // ArrayIndexOutOfBoundsException.
        this.setTitle(data[0]);
        jLabel1.setText(data[1]);
        jButton1.setText(data[2]);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jButton1 = new JButton();
        jLabel1 = new JLabel();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setBackground(Color.WHITE);
        this.setResizable(false);
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        // With no layout manager, components appear only where their setBounds calls place them.
        getContentPane().setLayout(null);

        jButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton1);
        jButton1.setBounds(140, 190, 100, 20);

        getContentPane().add(jLabel1);
        jLabel1.setBounds(10, 10, 350, 120);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: a 1920x1080 screen gives x=(1920-380)/2=770 and y=(1080-253)/2=413.
        setBounds((screenSize.width - 380) / 2, (screenSize.height - 253) / 2, 380, 253);
    }

    private void jButton1ActionPerformed(ActionEvent evt)
    {
        this.dispose();
        System.exit(1);
    }

    private void formWindowClosing(WindowEvent evt)
    {
        this.dispose();
        System.exit(1);
    }
}
