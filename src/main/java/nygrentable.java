/*
 * Simulates one excitable cell with sodium, calcium and potassium currents, ion concentrations,
 * calcium buffers and a calcium store, and plots the results in an applet. init builds the
 * controls. Their listeners write the stimulus times, the run length and the trace switches into
 * shared fields. Every repaint then reruns the whole simulation inside paint, from fixed initial
 * conditions, using forward Euler steps of 0.01 ms. Voltage-dependent rates come from tables
 * filled at the start of each run and interpolated linearly at each step. paint also keeps the
 * voltage points of the run for the Data window, and measures and draws the APD and DI of the
 * second response.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import static java.lang.Math.*;

/**
 * Serves as the action listener for the buttons and text fields and as the item listener for the
 * checkboxes. All simulation state lives in fields, so paint, the listeners and the Data button
 * share it.
 */
public class nygrentable extends Applet
    implements ActionListener, ItemListener
{
    /**
     * buttonPanel holds the run controls across the top, and checkPanel holds Replot and the trace
     * checkboxes on the right.
     */
    private Panel buttonPanel;
    private Panel checkPanel;
    private Label prompt1;
    private Label prompt2;
    private Label prompt3;
    private Label prompt4;
    private Label prompt5;
    private Label promptg;
    private Label promptgg;
    private Label promptg2;
    private Label promptg3;

    private TextField input1;
    private TextField input2;
    private TextField input3;
    private TextField input4;
    private TextField input5;
    private Label prompts1;
    private Label prompttime;
    private TextField inputs1;
    private TextField inputtime;
    private double result;
    /**
     * butt toggles between Start and Reset, butp is Replot and butd opens the Data window.
     */
    Button butt;
    Button butp;
    Button butd;

    /**
     * Each checkbox stands for one plotted trace and maps to a switch field that paint reads.
     */
    Checkbox checkv;
    Checkbox checkm;
    Checkbox checkh1;
    Checkbox checkh2;
    Checkbox checkd;
    Checkbox checkf1;
    Checkbox checkf2;
    Checkbox checkr;
    Checkbox checks;
    Checkbox checkrs;
    Checkbox checkss;
    Checkbox checkn;
    Checkbox checkpa;
    /**
     * Stays true until Start is pressed; while it is true, paint draws only the frame and axes.
     * Nothing sets it back to true.
     */
    boolean firsttime=true;
    double a=0.1, gama=1.0, b=0.5, eps=0.01, delta;
    /**
     * Stimulus times and run length in ms. The defaults match the texts set in init and the values
     * Reset restores.
     */
    double s1=20.0, s2=320.0, time=650.;
    /**
     * base is the threshold in mV for detecting crossings in the APD and DI measurement. basee is
     * its pixel row, 105-(-65)*1.3 = 189.
     */
    int base=-65, basee;
    /**
     * is1, is2 and ntime are whole-ms indices of the stimuli and of the run length. iis1 and iis2
     * are the columns of the S1 and S2 labels, and iiss is the time printed at the right end of
     * the axis.
     */
    int is1,is2,ntime,iis1, iis2,iiss;
    /**
     * Plot stride: a segment is drawn every nt ms and the x scale is divided by 2*nt, so longer
     * runs still fit the axis.
     */
    int nt=1;
    /**
     * Draws the frame; once Start has been pressed it reruns the full simulation, so each repaint
     * costs ntime*100 Euler steps. Traces are drawn during the integration rather than from stored
     * results.
     */
    public void paint(Graphics gr)
    {
        // screen coordinates of the plotted traces
        int qts,qms,qh1s,qh2s,qds,qf1s,qf2s,qrs,qss,qrsus,qssus,qns,qpas,qjp,qjpn;
        // Each ...ss variable holds the previous pixel row of its trace, so each segment runs from
        // the last sample to the current one.
        int qtss,qmss,qh1ss,qh2ss,qdss,qf1ss,qf2ss,qrss,qsss,qrsuss,qssuss,qnss,qpass;
        gr.setColor(Color.black);
        // The plot area is the black rectangle from x 0 to 373 and y 30 to 240. The white lines
        // are the axes, with their corner at pixel (20,215).
        gr.fillRect(0,30,373,210);
        gr.setColor(Color.blue);
        gr.drawLine(0,30,0,240);
        gr.drawLine(0,30,373,30);
        gr.drawLine(0,240,373,240);
        gr.drawLine(373,30,373,240);
        gr.setColor(Color.white);
        gr.drawLine(20,40,20,215);
        gr.drawLine(20,215,365,215);
        gr.drawString("Time (ms)",140,239);

        if (firsttime==false)
        {
            gr.setColor(Color.white);
            // A tick sits at 35+t/(2nt), the same column the traces use, and its label sits 5
            // pixels to the left. For example, s1=20 with nt=1 gives iis1=40 and a tick at 45.
            iis1=(int)( 30.0+s1/(2*nt));
            gr.drawLine(iis1+5,215,iis1+5,208);
            gr.drawString("S1",iis1,227);
            iis2=(int)( 30.0+s2/(2*nt));
            gr.drawLine(iis2+5,215,iis2+5,208);
            gr.drawString("S2",iis2,227);
            // The right-hand label is nt*650, the nominal span of the axis at this stride, not the
            // entered time.
            iiss=nt*650;
            gr.drawString(" "+iiss+" ",345,227);
            // Legend names of enabled traces run left to right from x=80, in the trace colours.
            // Each name moves xpos by 20 or 27 pixels according to its length.
            xpos=80;
            // Switches hold 10.0 or 0.0, set by itemStateChanged; only the exact value 10.0
            // enables a trace.
            if (vsen==10.0)
            {
                gr.setColor(Color.red);
                gr.drawString("V",xpos,55);
                xpos=xpos+20;
            }
            if (msen==10.0)
            {
                gr.setColor(new Color(12, 100, 12));
                gr.drawString("m,",xpos,55);
                xpos=xpos+20;
            }
            if (h1sen==10.0)
            {
                gr.setColor(Color.blue);
                gr.drawString("h1,",xpos,55);
                xpos=xpos+27;
            }
            if (h2sen==10.0)
            {
                gr.setColor(Color.gray);
                gr.drawString("h2,",xpos,55);
                xpos=xpos+27;
            }
            if (d1sen==10.0)
            {
                gr.setColor(new Color(234, 161, 0));
                gr.drawString("d,",xpos,55);
                xpos=xpos+20;
            }
            if (xfl1sen==10.0)
            {
                gr.setColor(Color.magenta);
                gr.drawString("f1,",xpos,55);
                xpos=xpos+27;
            }
            if (xfl2sen==10.0)
            {
                gr.setColor(new Color(128, 128, 0));
                gr.drawString("f2,",xpos,55);
                xpos=xpos+27;
            }
            if (xrsen==10.0)
            {
                gr.setColor(Color.cyan);
                gr.drawString("r",xpos,55);
                xpos=xpos+20;
            }
            if (xssen==10.0)
            {
                gr.setColor(new Color(213, 240, 133));
                gr.drawString("s",xpos,55);
                xpos=xpos+20;
            }
            if (xrsussen==10.0)
            {
                gr.setColor(new Color(141, 21, 255));
                gr.drawString("rs",xpos,55);
                xpos=xpos+27;
            }
            if (xssusen==10.0)
            {
                gr.setColor(new Color(159, 21, 63));
                gr.drawString("ss",xpos,55);
                xpos=xpos+27;
            }
            if (xnsen==10.0)
            {
                gr.setColor(new Color(235, 48, 68));
                gr.drawString("n",xpos,55);
                xpos=xpos+20;
            }
            if (xpasen==10.0)
            {
                gr.setColor(new Color(128, 109, 48));
                gr.drawString("pa",xpos,55);
                xpos=xpos+20;
            }
            gr.setColor(Color.red);

            // dt is the Euler step in ms, and tt accumulates simulated time for the x coordinate.
            double dt=0.01,tt=0.0;
// set up tables for functions of v
            for (int i=0;i<vtablesize;i++) {
                // Row i stands for voltage vlo+i*dvt, so the 15000 rows cover -90 to 59.99 mV in
                // 0.01 mV steps. Each gate gets a steady state (...bar) and a time constant
                // (tau...), evaluated once per run so the inner loop only interpolates.
                vv=vlo+i*dvt;
                xmbar[i] = 1.0/(1.0+exp((vv+27.12)/(-8.21)));
                taum[i] = 0.042*exp(-pow((vv+25.57)/28.8,2))+0.024;
                xhbar[i] = 1.0/(1.0+exp((vv+63.6)/5.3));
                tauh1[i] = 30.0/(1.0+exp((vv+35.1)/3.2))+0.3;
                tauh2[i] = 120.0/(1.0+exp((vv+35.1)/3.2))+3.0;
                dlbar[i] = 1.0/(1+exp((vv+9.)/(-5.8)));
                taudl[i] = 2.7*exp(-pow((vv+35.)/30.0,2))+2.0;
                flbar[i] = 1.0/(1.0+exp((vv+27.4)/7.1));
                taufl1[i] = 161.0*exp(-pow((vv+40.)/14.4,2))+10.0;
                taufl2[i] = 1332.3*exp(-pow((vv+40.)/14.2,2))+62.6;
                rbar[i]=1.0/(1.0+exp((vv-1.0)/(-11.0)));
                taur[i]=3.5*exp(-pow(vv/30.0,2.0))+1.5;
                sbar[i]=1.0/(1.0+exp((vv+40.5)/11.5));
                taus[i]=481.2*exp(-pow((vv+52.45)/14.97,2.0))+14.14;
                rsusbar[i]=1.0/(1.0+exp((vv+4.3)/(-8.0)));
                taursus[i]=9.0/(1.0+exp((vv+5.0)/12.0))+0.5;
                ssusbar[i]=0.4/(1.0+exp((vv+20.0)/10.0))+0.6;
                taussus[i]=47.0/(1.0+exp((vv+60.0)/10.0))+300.0;
                xnbar[i]=1.0/(1.0+exp((vv-19.9)/(-12.7)));
                taun[i]=700.0+400.0*exp(-pow((vv-20.0)/20.0,2.0));
                xpabar[i]=1.0/(1.0+exp((vv+15.0)/(-6.0)));
                taupa[i]=31.1800+217.1800*exp(-pow((vv+20.1376)
                    /22.1996,2.0));
                xkrcoeff[i] = gkr*(vv-ek)/(1.0+exp((vv+55.0)/24.0));
                xpi[i] = 1.0/(1.0+exp((vv+55.0)/24.0));
                // Near 0 mV the expression tends to 0/0 as exp(vv/rtof)-1 approaches zero, so a
                // fixed value is stored in place of the division.
                if (abs(vv)>1.0E-3)
                    xnacoeff[i]=pna*vv*xxf/rtof/
                        (exp(vv/rtof)-1.0);
                else
                    xnacoeff[i]=3.0875;
                // Uses the fixed apparent reversal ecaapp, not the eca computed at each step.
                xcalcoeff[i]=gcal*(vv-ecaapp);
            }
            // Row i stands for cytosolic calcium cailo+i*dcait, from 1e-5 up to about 0.01 in
            // steps of 1e-6. It stores the saturating pump current xicap*c/(c+xkcap).
            for (int i=0;i<ctablesize;i++) {
                ccaii=cailo+i*dcait;
                xcapt[i]=xicap*(ccaii/(ccaii+xkcap));
            }

// set up initial conditions

            v=-74.2525;
            // Each run starts from these fixed values whatever the previous run did, so results
            // depend only on s1, s2 and time.
            cnac=130.0;
            ckc=5.4;
            ccac=1.8;
            cnai=8.55474
                ;
            cki=129.435;
            ccai=6.72905E-5;
            ccad=7.24947E-5;
            ccaup=0.664564;
            ccarel=0.646458;
            xm=0.00320173
                ;
            xh1=0.881421
                ;
            xh2=0.874233
                ;
            xdl=1.30047E-5;
            xfl1=0.998639
                ;
            xfl2=0.998604
                ;
            xr=0.00106783
                ;
            xs=0.948975
                ;
            rsus=1.59491E-4
                ;
            ssus=0.991169
                ;
            xn=0.00483573
                ;
            xpa=5.16114E-5
                ;
            xf1=0.428396
                ;
            xf2=0.0028005
                ;
            xoc=0.0274971
                ;
            xotc=0.0132801
                ;
            xotmgc=0.196085
                ;
            xotmgmg=0.709417
                ;
            xocalse=0.43686
                ;

            // Voltage maps to pixel row 105-1.3v: -74.25 mV gives row 201 and +40 mV gives row 53.
            // Gates in 0..1 map as 195-135x, from row 195 at 0 to row 60 at 1.
            qts=(int)( 105.0-v*1.3);
            qms=(int)( 195.0-xm*135.0);
            qh1s=(int)( 195.0-xh1*135.0);
            qh2s=(int)( 195.0-xh2*135.0);
            qds=(int)( 195.0-xdl*135.0);
            qf1s=(int)( 195.0-xfl1*135.0);
            qf2s=(int)( 195.0-xfl2*135.0);
            qrs=(int)( 195.0-xr*135.0);
            qss=(int)( 195.0-xs*135.0);
            qrsus=(int)( 195.0-rsus*135.0);
            qssus=(int)( 195.0-ssus*135.0);
            qns=(int)( 195.0-xn*135.0);
            qpas=(int)( 195.0-xpa*135.0);

            // The pen starts at column 20, the y axis, while later points use 35+tt/(2nt), so the
            // first segment slants from the axis to the first sample.
            qjp=20;
            // Stimulus times are truncated to whole ms so they can be matched against the outer
            // loop index i.
            is2=(int) s2; is1=(int) s1;
            ntime=(int) time;
            // Arrays hold one point per ms. With stride nt only about ntime/nt of them are filled,
            // and ndata marks the last valid index.
            datax=new float[ntime]; datay=new float[ntime]; ndata=-1;
            // Crossing state resets each run. msen1 becomes 1 at the first crossing of base after
            // s1. msen2 goes from 0 to 1 when the first response falls below base, and to 3 when
            // the second one does.
            dtime=0.0; dtime1=0.0; dtime2=0.0;dtime3=0.0;
            msen1=0;msen2=0;
            // ii and ic count the substeps of each stimulus already applied.
            int ii=0,ic=0;
            // Each outer step covers one ms of simulated time, made of 100 inner Euler steps of
            // 0.01 ms.
            for (int i=0;i<ntime;i++)
            {
                for (int j=0;j<100;j++)
                {
                    dtime=dtime+dt;
                    extrast=0.0;
                    // A stimulus lasts the first 90 substeps (0.9 ms) of ms is1 or is2. If is1
                    // equals is2, the second assignment wins and both counters advance.
                    if (i==is1 && ii<90)
                    {
                        extrast=iextrast;
                        ii++;
                    }
                    if (i==is2 && ic<90)
                    {
                        extrast=iextrast2;
                        ic++;
                    }
// fast inward current m,h's
                    zindexv=(v-vlo)/dvt;
                    iv1=(int) (zindexv);
                    iv2=iv1+1;
                    qv1=zindexv-iv1;
                    qv2=iv2-zindexv;

                    // The same scheme on the calcium table: ccai=6.72905e-5 gives index 57.29, so
                    // 0.71 of row 57 and 0.29 of row 58.
                    zindexcai=(ccai-cailo)/dcait;
                    ic1=(int) (zindexcai);
                    ic2=ic1+1;
                    qc1=zindexcai-ic1;
                    qc2=ic2-zindexcai;

                    // Nernst potentials are recomputed at every step because the concentrations
                    // drift. rtof is about 26.38 mV, so the initial ek is about
                    // 26.38*ln(5.4/129.435), or -83.8 mV. The calcium potential is halved for the
                    // double charge.
                    ena=rtof*log(cnac/cnai);
                    ek=rtof*log(ckc/cki);
                    eca=0.5*rtof*log(ccac/ccai);

                    taum1=taum[iv1]*qv2+taum[iv2]*qv1;
                    tauh11=tauh1[iv1]*qv2+tauh1[iv2]*qv1;
                    tauh21=tauh2[iv1]*qv2+tauh2[iv2]*qv1;
                    xmbar1=xmbar[iv1]*qv2+xmbar[iv2]*qv1;
                    xhbar1=xhbar[iv1]*qv2+xhbar[iv2]*qv1;



                    xnacoeff1=xnacoeff[iv1]*qv2+xnacoeff[iv2]*qv1;

                    // Each gate relaxes toward its steady state by explicit Euler, x +=
                    // dt*(xbar-x)/tau. Both h gates share one steady state but have different time
                    // constants.
                    xm=xm+dt*(xmbar1-xm)/taum1;
                    xh1=xh1+dt*(xhbar1-xh1)/tauh11;
                    xh2=xh2+dt*(xhbar1-xh2)/tauh21;
                    // The open fraction is m cubed times a 0.9/0.1 mix of the two h gates. When
                    // |v| is below 1e-6 mV, the exponent uses v shifted by 1e-3 mV.
                    if (abs(v)<1E-6)
                        xna=xnacoeff1*xm*xm*xm*cnac*
                            (0.9*xh1+0.1*xh2)*
                            (exp((v+1.0E-3-ena)/rtof)-1.0);
                    else
                        xna=xnacoeff1*xm*xm*xm*cnac*
                            (0.9*xh1+0.1*xh2)*
                            (exp((v-ena)/rtof)-1.0);
// calcium current
                    fca=ccad/(ccad+xkca);

                    // fca, from dyadic calcium, weights the two inactivation gates. High ccad
                    // shifts the calcium current toward the faster f1 (tau up to about 171 ms);
                    // low ccad shifts it toward f2 (up to about 1395 ms).
                    dlbar1=dlbar[iv1]*qv2+dlbar[iv2]*qv1;
                    taudl1=taudl[iv1]*qv2+taudl[iv2]*qv1;
                    flbar1=flbar[iv1]*qv2+flbar[iv2]*qv1;
                    taufl11=taufl1[iv1]*qv2+taufl1[iv2]*qv1;
                    taufl21=taufl2[iv1]*qv2+taufl2[iv2]*qv1;
                    xcalcoeff1=xcalcoeff[iv1]*qv2+xcalcoeff[iv2]*qv1;
                    xdl=xdl+dt*(dlbar1-xdl)/taudl1;
                    xfl1=xfl1+dt*(flbar1-xfl1)/taufl11;
                    xfl2=xfl2+dt*(flbar1-xfl2)/taufl21;
                    xcal=xcalcoeff1*xdl*(fca*xfl1+(1.0-fca)*xfl2);

// Potassium currents
                    rbar1=rbar[iv1]*qv2+rbar[iv2]*qv1;
                    sbar1=sbar[iv1]*qv2+sbar[iv2]*qv1;
                    taur1=taur[iv1]*qv2+taur[iv2]*qv1;
                    taus1=taus[iv1]*qv2+taus[iv2]*qv1;
                    taursus1=taursus[iv1]*qv2+taursus[iv2]*qv1;
                    taussus1=taussus[iv1]*qv2+taussus[iv2]*qv1;
                    rsusbar1=rsusbar[iv1]*qv2+rsusbar[iv2]*qv1;
                    ssusbar1=ssusbar[iv1]*qv2+ssusbar[iv2]*qv1;

                    xr=xr+dt*(rbar1-xr)/taur1;
                    xs=xs+dt*(sbar1-xs)/taus1;
                    rsus=rsus+dt*(rsusbar1-rsus)/taursus1;
                    ssus=ssus+dt*(ssusbar1-ssus)/taussus1;

                    // Transient and sustained outward currents use ek; each is a conductance times
                    // activation times inactivation times the driving force.
                    xt=gt*xr*xs*(v-ek);
                    xsus=gsus*rsus*ssus*(v-ek);

                    xnbar1=xnbar[iv1]*qv2+xnbar[iv2]*qv1;
                    xpabar1=xpabar[iv1]*qv2+xpabar[iv2]*qv1;
                    taun1=taun[iv1]*qv2+taun[iv2]*qv1;
                    taupa1=taupa[iv1]*qv2+taupa[iv2]*qv1;
                    xpi1=xpi[iv1]*qv2+xpi[iv2]*qv1;

                    xn=xn+dt*(xnbar1-xn)/taun1;
                    xpa=xpa+dt*(xpabar1-xpa)/taupa1;

                    xks=gks*xn*(v-ek);
                    // xpi1 is an instantaneous voltage factor with no gating state of its own.
                    xkr=gkr*xpa*xpi1*(v-ek);
                    // Depends on external potassium to the 0.4457 power and shrinks as v rises
                    // above ek-3.6 mV through the exponential in the denominator.
                    xk1=gk1*pow(ckc,0.4457)*(v-ek)/(1.0+exp(1.5*
                        (v-ek+3.6)/rtof));
// Background currents
                    xbna=gbna*(v-ena);
                    // Background currents are linear in their driving forces.
                    xbca=gbca*(v-eca);

// Sodium and Calcium pumps
                    cnai15=pow(cnai,1.5);
                    // Saturates in external potassium and in internal sodium to the 1.5 power,
                    // times the voltage factor (v+150)/(v+200), which is about 0.6 at v=-74.
                    xnak=xinak*(ckc/(ckc+xknakk))*(cnai15/
                        (cnai15+xknakna15))*(v+150.0)/(v+200.0);

                    // The calcium pump current is interpolated from the calcium table rather than
                    // computed directly.
                    xcap=xcapt[ic1]*qc2+xcapt[ic2]*qc1;
                    cnai3=pow(cnai,3.0);
                    cnac3=pow(cnac,3.0);
                    // Forward and reverse exchanger terms, each a sodium cube times calcium
                    // weighted by a gamma-scaled voltage exponential, over a saturation
                    // denominator.
                    xnaca=xknaca*(cnai3*ccac*exp(gamma*v/rtof)-
                        cnac3*ccai*exp((gamma-1.0)*v/rtof))/
                        (1.0+dnaca*(cnac3*ccai+cnai3*ccac));
// calcium buffers
                    docdt=200.0*ccai*(1.0-xoc)-0.476*xoc;
                    // Each occupancy changes by binding minus unbinding. The two
                    // magnesium-competing sites share the free fraction 1-xotmgc-xotmgmg.
                    dotcdt=78.4*ccai*(1.0-xotc)-0.392*xotc;
                    dotmgcdt=200.0*ccai*(1.0-xotmgc-
                        xotmgmg)-6.6E-3*xotmgc;
                    dotmgmgdt=2.0*cmgi*(1.0-xotmgc-
                        xotmgmg)-0.666*xotmgmg;

                    xoc+=dt*docdt; xotc+=dt*dotcdt;
                    xotmgc+=dt*dotmgcdt;
                    xotmgmg+=dt*dotmgmgdt;
                    // Cleft concentrations relax toward the bath values cnab, ckb and ccab with
                    // long time constants while currents add ions. Sodium counts 3 per pump and
                    // exchanger turnover, potassium counts -2 per pump turnover, and calcium
                    // divides by 2F.
                    cnac+=dt*((cnab-cnac)/tauna+
                        (xna+xbna+3.0*xnak
                            +3.0*xnaca+phinaen)/(volc*xxf));
                    ckc+=dt*((ckb-ckc)/tauk+(xt+xsus+xk1+xks+
                        xkr-2.0*xnak)/(volc*xxf));
                    ccac+=dt*((ccab-ccac)/tauca+(xcal+xbca+xcap-
                        2.0*xnaca)/(2.0*volc*xxf));

// SR processes
                    docalsedt=0.48*ccarel*(1.0-xocalse)-0.4*xocalse;

                    xocalse+=dt*docalsedt;

                    // Release activation grows with the fourth power of both cytosolic and dyadic
                    // calcium occupancy; inactivation grows with cytosolic calcium only.
                    ccaireltemp=pow(ccai/(ccai+xkreli),4.0);

                    ract=0.2038*(ccaireltemp+pow(ccad/
                        (ccad+xkreld),4.0));
                    rinact=0.03396+0.3396*ccaireltemp;

                    // xf1 and xf2 are channel fractions. The remainder 1-xf1-xf2 recovers into xf1
                    // at rrecov, xf1 moves to xf2 at ract, and xf2 leaves at rinact.
                    xf1+=dt*(rrecov*(1.0-xf1-xf2)-ract*xf1);
                    xf2+=dt*(ract*xf1-rinact*xf2);

                    xkxcs2srca=9.6E-5;
                    xkxcssrca=2.4E-4;
                    // Uptake turns negative when ccai falls below 9.6e-5*ccaup, which is about
                    // 6.38e-5 at the initial ccaup of 0.664564.
                    xup=xiup*(ccai-xkxcs2srca*ccaup)/
                        (ccai+xkcyca+xkxcssrca*(ccaup+xksrca));
                    // xtr moves calcium from the uptake store to the release store over tautr.
                    // xrel is proportional to the store-to-cytosol gradient times (xf2/(xf2+0.25))
                    // squared.
                    xtr=(ccaup-ccarel)*2.0*xxf*volrel/tautr;
                    xrel=alpharel*pow(xf2/(xf2+0.25),2.0)*
                        (ccarel-ccai);

                    // The store buffer derivative is recomputed after xocalse has advanced; 31
                    // times that value is taken out of release-store calcium.
                    docalsedt=0.48*ccarel*(1.0-xocalse)-0.4*xocalse;
                    dccareldt=(xtr-xrel)/(2.0*volrel*xxf)-31.0*
                        docalsedt;
                    dccaupdt=(xup-xtr)/(2.0*volup*xxf);

                    ccarel+=dt*dccareldt;
                    ccaup+=dt*dccaupdt;

// dyadic diffusion current xidi
                    xidi=(ccad-ccai)*2.0*xxf*vold/taudi;
                    // Inward calcium current (negative xcal) raises dyadic calcium, and diffusion
                    // xidi over taudi moves it to the cytosol. vold is 2% of voli.
                    ccad-=dt*(xcal+xidi)/(2.0*vold*xxf);

                    // Buffer derivatives are recomputed from the already advanced occupancies.
                    // dodt weights them by capacity, and that total is subtracted from ccai.
                    docdt=200.0*ccai*(1.0-xoc)-0.476*xoc;
                    dotcdt=78.4*ccai*(1.0-xotc)-0.392*xotc;
                    dotmgcdt=200.0*ccai*(1.0-xotmgc-xotmgmg)-
                        0.0066*xotmgc;
                    dodt=0.08*dotcdt+0.16*dotmgcdt+0.045*docdt;

                    // Cytosolic calcium gains the dyadic diffusion and release, loses uptake, and
                    // takes the membrane fluxes in 2F units over voli.
                    ccai=ccai-dt*(-xidi+xbca+xcap-2.0*xnaca+
                        xup-xrel)/(2.0*voli*xxf)-dt*dodt;


                    // Internal sodium and potassium mirror the cleft terms with the opposite sign,
                    // over the internal volume.
                    cnai-=dt*(xna+xbna+3.0*xnak+3.0*xnaca+
                        phinaen)/(voli*xxf);
                    cki-=dt*(xt+xsus+xk1+xks+xkr-
                        2.0*xnak)/(voli*xxf);

                    // Unit-capacitance update with the stimulus summed in: iextrast=-85 raises v
                    // by 0.85 mV per substep, or 76.5 mV over one 0.9 ms stimulus if nothing
                    // opposed it. vt is kept apart from v for the crossing checks.
                    vt=v-dt*(xna+xcal+xt+xsus+xkr+
                        xks+xk1+xbna+xbca+xnak+xcap+xnaca+extrast);

                    // Crossings are only counted after s1. A negative (v-base)*(vt-base) means
                    // this step crosses base, and vt<v restricts a check to downward crossings.
                    if (dtime>s1)
                    {
                        // The downward crossing after s2 ends the second response: APD is
                        // dtime2-s2 and DI is s2-dtime1, both drawn as bars at row basee, and
                        // msen2=3 stops further checks. For example, dtime1=250, s2=320 and
                        // dtime2=540 give DI 70 and APD 220.
                        if (msen2==1 && dtime>s2)
                        {
                            if ((v-base)*(vt-base)<0.0 && vt<v )
                            {
                                dtime2=dtime;
                                msen2=3;
                                nf.setMaximumFractionDigits(2);
                                String apddd= nf.format(dtime2-s2);
                                String didi= nf.format(s2-dtime1);
                                // Bar ends use the trace scale 35+t/(2nt), so they line up with
                                // the voltage curve.
                                dii=(int)( 35.0+dtime1/(2*nt));
                                dif=(int)( 35.0+s2/(2*nt));
                                apdi=(int)( 35.0+s2/(2*nt));
                                apdf=(int)( 35.0+dtime2/(2*nt));
                                basee=(int)( 105.0-base*1.3);
                                gr.setColor(Color.magenta);
                                gr.drawString("APD="+apddd,270,75);
                                gr.drawLine(apdi,basee,apdf,basee);
                                gr.setColor(Color.yellow);
                                gr.drawString("DI  = "+didi,270,55);
                                gr.drawLine(dii,basee,dif,basee);

                            }
                        }
                        // With msen1 set, the next downward crossing marks the end of the first
                        // response, and msen2=1 arms the check above.
                        if (msen1==1)
                        {
                            if (msen2==0)
                            {
                                if ((v-base)*(vt-base)<0.0 && vt<v )
                                {
                                    dtime1=dtime;
                                    gr.setColor(Color.white);
                                    msen2=1;
                                }
                            }

                        }

                        // msen1 is set last, so the crossing that sets it cannot also end a
                        // response in the same step.
                        if ((v-base)*(vt-base)<0.0 )msen1=1;
                    }


                    // v is replaced only after all currents and checks have used the old value.
                    v=vt;
                    tt=tt+dt;
                }
                // One segment is drawn every nt ms of simulated time.
                if (i%nt==0)
                {
                    // Each ms of simulated time moves the column by 1/(2nt) pixels from 35; nt=1
                    // with tt=650 gives column 360.
                    qjpn=(int) (35.0+tt/(2*nt));
                    // One point is stored per drawn segment; since at most one is added per ms,
                    // ndata stays below ntime.
                    ndata++; datax[ndata]=(float) tt; datay[ndata]=(float) v;
                    // Each trace saves its previous row before computing the new one.
                    qtss=qts;
                    qts=(int)( 105.0-v*1.3);
                    qmss=qms;
                    qms=(int)( 195.0-xm*135.0);
                    qh1ss=qh1s;
                    qh1s=(int)( 195.0-xh1*135.0);
                    qh2ss=qh2s;
                    qh2s=(int)( 195.0-xh2*135.0);
                    qdss=qds;
                    qds=(int)( 195.0-xdl*135.0);
                    qf1ss=qf1s;
                    qf1s=(int)( 195.0-xfl1*135.0);
                    qf2ss=qf2s;
                    qf2s=(int)( 195.0-xfl2*135.0);
                    qrss=qrs;
                    qrs=(int)( 195.0-xr*135.0);
                    qsss=qss;
                    qss=(int)( 195.0-xs*135.0);
                    qrsuss=qrsus;
                    qrsus=(int)( 195.0-rsus*135.0);
                    qssuss=qssus;
                    qssus=(int)( 195.0-ssus*135.0);
                    qnss=qns;
                    qns=(int)( 195.0-xn*135.0);
                    qpass=qpas;
                    qpas=(int)( 195.0-xpa*135.0);
                    if  (vsen==10.0)
                    {
                        gr.setColor(Color.red);
                        gr.drawLine(qjp,qtss,qjpn,qts);
                    }
                    if  (msen==10.0)
                    {
                        gr.setColor(new Color(12, 100, 12));
                        gr.drawLine(qjp,qmss,qjpn,qms);
                    }
                    if  (h1sen==10.0)
                    {
                        gr.setColor(Color.blue);
                        gr.drawLine(qjp,qh1ss,qjpn,qh1s);
                    }
                    if   (h2sen==10.0)
                    {
                        gr.setColor(Color.gray);
                        gr.drawLine(qjp,qh2ss,qjpn,qh2s);
                    }
                    if   (d1sen==10.0)
                    {
                        gr.setColor(new Color(234, 161, 0));
                        gr.drawLine(qjp,qdss,qjpn,qds);
                    }
                    if   (xfl1sen==10.0)
                    {
                        gr.setColor(Color.magenta);
                        gr.drawLine(qjp,qf1ss,qjpn,qf1s);
                    }
                    if  (xfl2sen==10.0)
                    {
                        gr.setColor(new Color(128, 128, 0));
                        gr.drawLine(qjp,qf2ss,qjpn,qf2s);
                    }
                    if   (xrsen==10.0)
                    {
                        gr.setColor(Color.cyan);
                        gr.drawLine(qjp,qrss,qjpn,qrs);
                    }
                    if   (xssen==10.0)
                    {
                        gr.setColor(new Color(213, 240, 133));
                        gr.drawLine(qjp,qsss,qjpn,qss);
                    }
                    if   (xrsussen==10.0)
                    {
                        gr.setColor(new Color(141, 21, 255));
                        gr.drawLine(qjp,qrsuss,qjpn,qrsus);
                    }
                    if   (xssusen==10.0)
                    {
                        gr.setColor(new Color(159, 21, 63));
                        gr.drawLine(qjp,qssuss,qjpn,qssus);
                    }
                    if   (xnsen==10.0)
                    {
                        gr.setColor(new Color(235, 48, 68));
                        gr.drawLine(qjp,qnss,qjpn,qns);
                    }
                    if  (xpasen==10.0)
                    {
                        gr.setColor(new Color(128, 109, 48));
                        gr.drawLine(qjp,qpass,qjpn,qpas);
                    }

                    // The next segment starts where this one ended.
                    qjp=qjpn;
                }
            }
        }




    }
    /**
     * Builds the controls and registers the applet as their listener. The field texts 20, 320 and
     * 650 match the defaults of s1, s2 and time.
     */
    public void init()
    {
        // Create panels
        buttonPanel = new Panel();

        // Create buttons

        butt = new Button("Start");
        butt.addActionListener(this);
        prompt5 = new Label(" S2 at");
        input5 = new TextField(3);
        input5.addActionListener(this);
        input5.setText("320");
        prompts1 = new Label(" S1 at");
        inputs1 = new TextField(3);
        inputs1.addActionListener(this);
        inputs1.setText("20");
        prompttime = new Label(" time");
        inputtime = new TextField(3);
        inputtime.addActionListener(this);
        inputtime.setText("650");
        // Data opens a window on the voltage points of the last run.
        butd = new Button("Data");
        butd.addActionListener(this);
        // Create panel
        checkPanel = new Panel();
        butp = new Button("Replot");
        butp.addActionListener(this);
        promptg = new Label("       ");
        promptgg = new Label("      ");
        promptg2 = new Label("       ");
        promptg3 = new Label("      ");
// checkbox
        checkv=new Checkbox("Voltage",true);
        checkv.addItemListener(this);
        checkm=new Checkbox("m gate",false);
        checkm.addItemListener(this);
        checkh1=new Checkbox("h1 gate",false);
        checkh1.addItemListener(this);
        checkh2=new Checkbox("h2 gate",false);
        checkh2.addItemListener(this);
        checkd=new Checkbox("d gate",false);
        checkd.addItemListener(this);
        checkf1=new Checkbox("f1 gate",false);
        checkf1.addItemListener(this);
        checkf2=new Checkbox("f2 gate",false);
        checkf2.addItemListener(this);
        checkr=new Checkbox("r gate",false);
        checkr.addItemListener(this);
        checks=new Checkbox("s gate",false);
        checks.addItemListener(this);
        checkrs=new Checkbox("rs gate",false);
        checkrs.addItemListener(this);
        checkss=new Checkbox("ss gate",false);
        checkss.addItemListener(this);
        checkn=new Checkbox("n gate",false);
        checkn.addItemListener(this);
        checkpa=new Checkbox("pa gate",false);
        checkpa.addItemListener(this);

        // Requested before any components are added; with firsttime still true, it draws only the
        // frame.
        repaint();


        // Create layout and add components
        buttonPanel.setLayout(new GridLayout(1,8));
        // Top row: Start, the S1, S2 and time fields with their labels, and Data, eight cells in a
        // 1x8 grid.
        buttonPanel.add(butt);
        buttonPanel.add(prompts1);
        buttonPanel.add(inputs1);
        buttonPanel.add(prompt5);
        buttonPanel.add(input5);
        buttonPanel.add(prompttime);
        buttonPanel.add(inputtime);
        buttonPanel.add(butd);

        // Replot and thirteen checkboxes fill the 7x2 grid. Only Voltage starts checked, matching
        // vsen=10 while the other switches are 0.
        checkPanel.setLayout(new GridLayout(7,2));
        checkPanel.add(butp);
        checkPanel.add(checkv);
        checkPanel.add(checkm);
        checkPanel.add(checkh1);
        checkPanel.add(checkh2);
        checkPanel.add(checkd);
        checkPanel.add(checkf1);
        checkPanel.add(checkf2);
        checkPanel.add(checkr);
        checkPanel.add(checks);
        checkPanel.add(checkrs);
        checkPanel.add(checkss);
        checkPanel.add(checkn);
        checkPanel.add(checkpa);


        // Select border layout and add panels
        setLayout(new BorderLayout());
        add(checkPanel,BorderLayout.EAST);
        add(buttonPanel,BorderLayout.NORTH);
        // center keeps remaining space
    }

    /**
     * Sets every switch from its checkbox on any change, so the event's source is not needed. The
     * change appears at the next repaint.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if ( checkm.getState()) msen=10.0;
        else msen=0.0;
        if ( checkv.getState()) vsen=10.0;
        else vsen=0.0;

        if ( checkh1.getState()) h1sen=10.0;
        else h1sen=0.0;
        if ( checkh2.getState()) h2sen=10.0;
        else h2sen=0.0;
        if ( checkd.getState()) d1sen=10.0;
        else d1sen=0.0;
        if ( checkf1.getState()) xfl1sen=10.0;
        else xfl1sen=0.0;
        if ( checkf2.getState()) xfl2sen=10.0;
        else xfl2sen=0.0;
        if ( checkr.getState()) xrsen=10.0;
        else xrsen=0.0;
        if ( checks.getState()) xssen=10.0;
        else xssen=0.0;
        if ( checkrs.getState()) xrsussen=10.0;
        else xrsussen=0.0;
        if ( checkss.getState()) xssusen=10.0;
        else xssusen=0.0;
        if ( checkn.getState()) xnsen=10.0;
        else xnsen=0.0;
        if ( checkpa.getState()) xpasen=10.0;
        else xpasen=0.0;
    }

    /**
     * Any button press or Enter in a field reparses all three fields first, so new times apply to
     * whichever action follows.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Try to parse entries; one that does not parse keeps its last value.
        try { s2=Double.valueOf(input5.getText()); } catch (NumberFormatException ex) {}
        try { s1=Double.valueOf(inputs1.getText()); } catch (NumberFormatException ex) {}
        try { time=Double.valueOf(inputtime.getText()); } catch (NumberFormatException ex) {}
        // nt=int(time/651)+1: up to 650 ms gives 1, 651 to 1301 ms gives 2, and so on, which keeps
        // the x range near 325 pixels.
        nt=(int) (time/651.);
        nt++;
        input5.setText(input5.getText());
        inputs1.setText(inputs1.getText());
        inputtime.setText(inputtime.getText());

        if (e.getSource()==butp)repaint();
        // Passes the arrays from the last completed paint; before Start they are empty and ndata
        // is -1.
        if (e.getSource()==butd) new DataWin(datax,datay,ndata);

        // Start only turns plotting on and relabels the button Reset. Reset restores the default
        // times and field texts but leaves plotting on, so the closing repaint reruns with the
        // defaults.
        if (e.getSource()==butt)
        {
            if(butt.getLabel().equals("Start"))
            {
                butt.setLabel("Reset");
                firsttime=false;
            }
            else
            {
                butt.setLabel("Reset");
                a=0.1;
                pna=3.2E-05;
                gnac=0.003;
                gs=0.09;
                s2=320.0;
                gama=1.0;
                b=0.5;
                eps=0.01;
                delta=0.0;
                time=650.;
                s1=20.0;
                nt=1;
                input5.setText("320");
                inputs1.setText("20");
                inputtime.setText("650");
            }
        }
        // Every action ends in a repaint, which reruns the simulation once plotting is on.
        repaint();
    }

//-------------------------
// currents and reversal potentials
    double ena,ek,eca,xna,fca,xcal,xt,xsus,xks,xkr,
        xk1,xbna,xbca,xnak,xcap,xnaca,vt;
    double docdt,dotcdt,dotmgcdt,dotmgmgdt,docalsedt,ract,
        rinact,xkxcs2srca,xkxcssrca;
    double xup,xtr,xrel,dccareldt,dccaupdt,xidi,dodt;
// state variables
    double v,cnai,cki,cnac,ckc,ccac,ccai,ccad,
        xm,xh1,xh2,xdl,xfl1,xfl2,xr,xs,rsus,ssus,xn,
        xpa,xf1,xf2,xoc,xotc,xotmgc,xotmgmg,xocalse,
        ccaup,ccarel;
// values interpolated from the tables
    double taum1,tauh11,tauh21,xmbar1,xhbar1,xnacoeff1,
        dlbar1,taudl1,flbar1,taufl11,taufl21,xcalcoeff1,
        rbar1,sbar1,taur1,taus1,rsusbar1,ssusbar1,
        taursus1,taussus1, xnbar1,xpabar1,taun1,taupa1,xpi1;

    /**
     * Lower end of the voltage table, in mV.
     */
    double vlo=-90.0;
    /**
     * Table rows bracketing the current voltage (iv1, iv2) and the current cytosolic calcium (ic1,
     * ic2).
     */
    int iv1,iv2,ic1,ic2;

    double gnac=0.003,gs=.09;
    double ccaireltemp, cnai15,cnai3,cnac3;
//-----------------------------------------
    double msen,h1sen,h2sen,d1sen,xfl1sen,xfl2sen,xrsen,xssen,
        xrsussen,xssusen,xnsen,xpasen;
    /**
     * Starts on to match the checked Voltage box; the other switches default to 0.0.
     */
    double vsen=10.;
    /**
     * Formats APD and DI; paint limits it to two fraction digits, and its other settings follow
     * the default locale.
     */
    NumberFormat nf =
        NumberFormat.getInstance();
    /**
     * dtime is the simulated time in ms of the current substep; dtime1 and dtime2 hold the ends of
     * the first and second responses.
     */
    double dtime,dtime1,dtime2,dtime3;
    int msen1,msen2;
    /**
     * xpos is the legend cursor; dii, dif, apdi and apdf are the pixel ends of the DI and APD
     * bars.
     */
    int xpos,dii,dif,apdi,apdf;
    // Time (x) and voltage (y) of each plotted point of the last run; ndata is the last index.
    float[] datax=new float[0], datay=new float[0];
    /**
     * -1 means no point has been stored; paint increments it before each store.
     */
    int ndata=-1;

//Ionic physiology--------------------------------
    double voli= 0.11768,
        voldfrac=0.02,
        volrel=0.000882,
        volup=0.007938,
        tauna=14300.0,
        tauk=10000.0,
        tauca=24700.0,
        taudi=10.0,
        xinak=1.416506,
        xknakk=1.0,
        xknakna=11.0,
        xicap=0.08,
        xkcap=0.2E-3,
        xknaca=0.000749684,
        gamma=0.45,
        dnaca=0.3E-3,
        xiup=56.,
        xkcyca=0.3E-3,
        xksrca=0.5,
        xkxcs=0.4,
        tautr=10.,
        alpharel=4000.,
        xkreli=0.3E-3,
        xkreld=3.E-3,
        rrecov=0.000815,
        pna=0.32E-4,
        gcal=0.135,
        gt=0.15,
        gsus=0.055,
        gks=0.02,
        gkr=0.01,
        gk1=0.06,
        gbna=1.21198E-3,
        gbca=1.57362E-3,
        phinaen=-0.0336,
        cm=1.0,
        xxr=8314.,
        xxt=306.15,
        xxf=96487.0,
        ecaapp=60.,
        volc=0.01600448,
        vold=voldfrac*voli,
        rtof=xxr*xxt/xxf,
        xknakna15=Math.pow(xknakna,1.5),
        extrast,
        iextrast=-85.0,
        iextrast2=-85.0,
        cyclelength=1000.0,
        cnab=130.0,
        ckb=5.4,
        ccab=1.8,
        cmgi=2.5,
        xkca=0.025,
        xstimamp=30.0,
        xstimdur=2.0;




//  Variables for tables

    int vtablesize=15000;
    /**
     * One row per voltage step as laid out in paint; all tables share the same interpolation index
     * and weights.
     */
    double [] xmbar=new double[vtablesize];
    double [] taum=new double[vtablesize];
    double [] xhbar=new double[vtablesize];
    double [] tauh1=new double[vtablesize];
    double [] tauh2=new double[vtablesize];
    double [] dlbar=new double[vtablesize];
    double [] taudl=new double[vtablesize];
    double [] flbar=new double[vtablesize];
    double [] taufl1=new double[vtablesize];
    double [] taufl2=new double[vtablesize];
    double [] rbar=new double[vtablesize];
    double [] taur=new double[vtablesize];
    double [] sbar=new double[vtablesize];
    double [] taus=new double[vtablesize];
    double [] rsusbar=new double[vtablesize];
    double [] taursus=new double[vtablesize];
    double [] ssusbar=new double[vtablesize];
    double [] taussus=new double[vtablesize];
    double [] xnbar=new double[vtablesize];
    double [] taun=new double[vtablesize];
    double [] xpabar=new double[vtablesize];
    double [] taupa=new double[vtablesize];
    double [] xkrcoeff=new double[vtablesize];
    double [] xpi=new double[vtablesize];
    double [] xnacoeff=new double[vtablesize];
    double [] xcalcoeff=new double[vtablesize];
    /**
     * With dvt=0.01 mV, the 15000 rows span 150 mV from vlo.
     */
    double vv,dvt=0.01;
    /**
     * Interpolation position and weights, shared by every lookup within one substep.
     */
    double zindexv,qv1,qv2,zindexcai,qc1,qc2;

    /**
     * The calcium table starts at cailo and steps by dcait, covering up to about 0.01.
     */
    int ctablesize=10000;
    double [] ecat=new double[ctablesize];
    /**
     * Calcium pump current for each calcium row, filled in paint.
     */
    double [] xcapt=new double[ctablesize];
    double dcait=1.0E-6;
    double cailo=1.0E-5;
    double ccaii,xinff1,tauf1;
}
